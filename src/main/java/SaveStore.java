/*
 * Reads and writes byte records in named RMS stores, a slot number being a record id. Each call
 * opens the store, does one operation and closes it, so nothing stays open between calls, and any
 * failure ends as a null read or a write that did not happen.
 */
import javax.microedition.rms.RecordStore;

/**
 * Saved data in an RMS record store: the slot number is the record id.
 */
public final class SaveStore {

    public SaveStore() {
    }

    /**
     * Returns the record of slot, or null when the store, the record or its data is missing.
     */
    public final byte[] read(String store, int slot) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            // Record ids start at 1, so slot 0 or a slot never written throws here and leaves data
            // null.
            data = rs.getRecord(slot);
        } catch (Exception e) {
        }
        close(rs);
        if (data != null && data.length == 0) {
            return null;
        }
        return data;
    }

    /**
     * Slots may be written in any order: empty records are added until record id slot exists, then
     * it is overwritten. Errors are dropped.
     */
    public final void write(String store, int slot, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            // Example: in a new store the next id is 1, so writing slot 3 first adds empty records
            // 1, 2 and 3.
            while (rs.getNextRecordID() <= slot) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(slot, data, 0, data.length);
        } catch (Exception e) {
        }
        close(rs);
    }

    private static void close(RecordStore rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
