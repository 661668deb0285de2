/*
 * Drives the shared GameCanvas through its leaderboard, area map, story and record screens by
 * setting static progress tables and running frames and keys through GameDriver, then checks
 * canvas fields and the bytes kept in saveStore. The states used are -4 main menu, -15
 * leaderboard, -16 record detail, -17 map, -19 story and -21 celebration. A state change is asked
 * for through nextState and only becomes currentState once a frame runs. One canvas serves every
 * test, so freshProgress resets it before each, and the restart test swaps in a new canvas that
 * later tests then use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 3: the leaderboard and record detail, story pages, the area map with its reveal and the
 * all-gold celebration, the unlock rule, record insertion, and progress kept across a restart.
 */
public class MapAndRecordsTest {

    static GameCanvas c;

    @BeforeClass
    public static void boot() throws Exception {
        // Booted once for the whole class; each test starts from freshProgress rather than from a
        // new canvas.
        c = GameDriver.startFramed();
    }

    /** No records held, every story seen but area 2's, marker on area 1, main menu. */
    @Before
    public void freshProgress() throws Exception {
        GameDriver.clearRecords();
        // Index 1 is left at 0 so revealing area 2 still has its story to show; index 8 is the
        // all-gold celebration flag, left at 0 so it can fire.
        c.unlockFlags = new byte[] {1, 0, 1, 1, 1, 1, 1, 1, 0};
        c.selectedArea = 1;
        // Two frames let the requested main menu become currentState before any key is sent.
        GameCanvas.nextState = -4;
        GameDriver.frames(2);
    }

    /**
     * The player holds tier (0 gold, 1 silver, 2 bronze) of the stage at stage-list slot: the
     * default score already meets the threshold, and the holder is no longer "COM ".
     */
    static void win(int slot, int tier) {
        // stageGrid has four columns per row, and its ids start at 1, hence the minus 1: slot 5 is
        // stageGrid[1][1]. ownerNames holds one name per tier, and win grants a tier simply by
        // replacing the "COM " holder.
        GameCanvas.ownerNames[LevelTable.stageGrid[slot / 4][slot % 4] - 1][tier] = "ABC";
    }

    static void enter(int state) throws Exception {
        GameCanvas.nextState = state;
        // One frame applies nextState, so the screen is current when enter returns.
        GameDriver.frames(1);
    }

    /** Number of open stage slots on the leaderboard grid. */
    static int openSlots() throws Exception {
        // Passing through the main menu makes the leaderboard a fresh entry, so slotStatus
        // reflects the trophies just granted.
        enter(-4);
        enter(-15);
        int open = 0;
        // Open slots form a prefix of the grid with status 2, and counting stops at the first slot
        // that is not open; each area adds a pair of slots.
        while (open < 16 && c.slotStatus[open] == 2) {
            open++;
        }
        return open;
    }

    @Test
    public void nextAreaOpensAfterOneGoldOrTwoSilvers() throws Exception {
        // With no trophies, only area 1's two slots are open.
        assertEquals(2, openSlots());
        win(0, 1);
        win(1, 2);
        // A silver in slot 0 and a bronze in slot 1 make only one silver, so area 2 stays shut.
        assertEquals(2, openSlots());
        win(1, 1);
        // A second silver, in slot 1, opens area 2's pair: 4.
        assertEquals(4, openSlots());
        // Called again mid-test because win cannot take a trophy back.
        freshProgress();
        win(1, 0);
        win(2, 1);
        // One gold alone (slot 1) opens area 2; a silver in area 2's slot 2 adds nothing yet.
        assertEquals(4, openSlots());
        win(3, 0);
        // The gold in slot 3 opens area 3: 6.
        assertEquals(6, openSlots());
    }

    @Test
    public void leaderboardCountsTrophiesAndOpensRecordDetail() throws Exception {
        win(0, 0);
        win(1, 1);
        win(2, 2);
        win(3, 2);
        // A held silver whose score is below the threshold does not count.
        GameCanvas.ownerNames[LevelTable.stageGrid[0][3] - 1][1] = "ABC";
        // Row id + 15 of playerStats holds stage id's scores by tier; a zero silver score is below
        // the threshold, so slot 3's silver is not counted.
        GameCanvas.playerStats[LevelTable.stageGrid[0][3] + 15][1] = 0;
        enter(-15);
        // Counts are gold, silver, bronze: the gold from slot 0, the silver from slot 1, and the
        // bronzes from slots 2 and 3.
        assertArrayEquals(new int[] {1, 1, 2}, c.summaryCounts);
        c.selectedRow = 0;
        c.selectedCol = 0;
        GameDriver.key(GameDriver.UP, 1);
        // Up from row 0 wraps to row 3.
        assertEquals(3, c.selectedRow);
        GameDriver.key(GameDriver.FIRE, 1);
        // Fire on row 3 does not leave the leaderboard with this progress.
        assertEquals(-15, GameCanvas.currentState);
        GameDriver.key(GameDriver.DOWN, 1);
        GameDriver.key(GameDriver.LEFT, 1);
        // Down wraps back to row 0 and left from column 0 wraps to column 3, the slot holding the
        // silver, whose detail opens on fire.
        assertEquals(3, c.selectedCol);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-16, GameCanvas.currentState);
        // Fire does nothing in detail; the right soft key backs out one level per press.
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-16, GameCanvas.currentState);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertEquals(-15, GameCanvas.currentState);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertEquals(-4, GameCanvas.currentState);
    }

    @Test
    public void introStoryPagesThenOpensMap() throws Exception {
        // With flag 0 cleared, New game (menu entry 2) opens the intro story instead of the map.
        c.unlockFlags[0] = 0;
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-19, GameCanvas.currentState);
        assertEquals(0, c.storyIndex);
        // How many pages the story takes depends on the font: down stops on the last, up on the first.
        int pages = c.dialogBox.pageCount();
        // One press more than there are pages shows that down stops on the last page instead of
        // wrapping.
        for (int i = 0; i <= pages; i++) {
            GameDriver.key(GameDriver.DOWN, 1);
        }
        assertEquals(pages - 1, c.pageIndex);
        for (int i = 0; i < pages; i++) {
            GameDriver.key(GameDriver.UP, 1);
        }
        assertEquals(0, c.pageIndex);
        GameDriver.key(GameDriver.FIRE, 8);
        assertEquals(-17, GameCanvas.currentState);
        // Closing the story saves the seen flag as byte 0 of record 2 in Game1.
        assertEquals(1, GameCanvas.saveStore.read("Game1", 2)[0]);
    }

    @Test
    public void mapRevealsNewAreaThenMovesBetweenOpenAreas() throws Exception {
        win(0, 0);
        enter(-17);
        // The gold in area 1 opens area 2, so entering the map queues its story.
        assertEquals(2, c.storyQueue[0]);
        GameDriver.key(GameDriver.RIGHT, 1);
        // Keys are ignored while the reveal runs: the marker stays on area 1.
        assertEquals(1, c.selectedArea);
        GameDriver.frames(36);
        assertEquals(-19, GameCanvas.currentState);
        // After the reveal's frames, area 2's story opens; storyIndex 1 matches unlockFlags[1].
        assertEquals(1, c.storyIndex);
        GameDriver.frames(5);
        GameDriver.key(GameDriver.FIRE, 8);
        assertEquals(-17, GameCanvas.currentState);
        assertEquals(1, GameCanvas.saveStore.read("Game1", 2)[1]);
        // Closing it saves flag 1 and leaves the marker on the newly revealed area 2.
        assertEquals(2, c.selectedArea);
        GameDriver.key(GameDriver.LEFT, 1);
        assertEquals(1, c.selectedArea);
        GameDriver.key(GameDriver.DOWN, 1);
        // Down has no open area to move to, so the marker stays.
        assertEquals(1, c.selectedArea);
        GameDriver.key(GameDriver.RIGHT, 1);
        assertEquals(2, c.selectedArea);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertEquals(-4, GameCanvas.currentState);
    }

    @Test
    public void allGoldCelebrationShowsOnce() throws Exception {
        for (int s = 0; s < 16; s++) {
            win(s, 0);
        }
        // Flag 1 is set so that no area 2 story comes before the celebration.
        c.unlockFlags[1] = 1;
        enter(-17);
        GameDriver.frames(5);
        assertEquals(-21, GameCanvas.currentState);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-17, GameCanvas.currentState);
        // Flag 8 is saved when the celebration closes, and this keeps the next visit from showing
        // it again.
        assertEquals(1, GameCanvas.saveStore.read("Game1", 2)[8]);
        enter(-4);
        enter(-17);
        GameDriver.frames(5);
        assertEquals(-17, GameCanvas.currentState);
    }

    @Test
    public void insertRecordKeepsRowDescendingAndSavesIt() throws Exception {
        GameCanvas.playerStats[5] = new int[] {500, 300, 100};
        // A row is a descending top three: 350 goes between 500 and 300, and 100 drops out.
        c.insertRecord(5, 350);
        assertArrayEquals(new int[] {500, 350, 300}, GameCanvas.playerStats[5]);
        // An equal score is kept and pushes the lowest, 300, out.
        c.insertRecord(5, 500);
        assertArrayEquals(new int[] {500, 500, 350}, GameCanvas.playerStats[5]);
        // A score below the lowest is dropped, and the row is unchanged.
        c.insertRecord(5, 50);
        assertArrayEquals(new int[] {500, 500, 350}, GameCanvas.playerStats[5]);
        // The row is saved as three ints in order; record number is row + 3, so row 5 is record 8.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveStore.read("Game1", 8)));
        assertArrayEquals(new int[] {500, 500, 350}, new int[] {in.readInt(), in.readInt(), in.readInt()});
    }

    @Test
    public void progressIsKeptAcrossRestart() throws Exception {
        int id = LevelTable.stageGrid[0][3];
        GameCanvas.ownerNames[id - 1][0] = "ZED";
        c.insertRecord(id + 15, 99999);
        c.unlockFlags[1] = 1;
        // Slot 2 stores unlockFlags and slot 1 stores musicLevel, as record 1 byte 0.
        c.saveSlot(2);
        c.musicLevel = 4;
        c.saveSlot(1);
        // A new canvas starts from the defaults and loads the saved slots in the loading screen
        // (logoFrame is static: a new JVM starts it at 0).
        GameCanvas.logoFrame = 0;
        GameDriver.canvas = new GameCanvas(GameDriver.midlet, null);
        try {
            // The loading screen runs within 40 frames and ends on -11.
            GameDriver.frames(40);
            assertEquals(-11, GameCanvas.currentState);
            assertEquals(4, GameDriver.canvas.musicLevel);
            // Flag 1 comes back as saved; flag 8 stays 0.
            assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 0}, GameDriver.canvas.unlockFlags);
            assertEquals(99999, GameCanvas.playerStats[id + 15][0]);
            // 99999 took first place, so the old top score moved to second; that was the default
            // gold threshold.
            assertEquals(LevelTable.thresholds[id - 1][0], GameCanvas.playerStats[id + 15][1]);
            assertEquals("ZED", GameCanvas.ownerNames[id - 1][0]);
        } finally {
            // In finally so the class keeps using the live canvas even if an assertion fails.
            c = GameDriver.canvas;
        }
    }
}
