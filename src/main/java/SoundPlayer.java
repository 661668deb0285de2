/*
 * Plays background music with a single player: load replaces the current track, play starts it,
 * stop and setPosition control it, and close frees it. The volume is kept apart from the player so
 * that each new track gets it, and because every call swallows its exceptions, a null or failed
 * player just makes the calls do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music through javax.microedition.media: one MIDI player at a time, tracks 0..2 from
 * the resources /track0.mid../track2.mid. Every error (no sound device, bad file, wrong player
 * state) is dropped, so the game runs on without music.
 */
public final class SoundPlayer {

    private Player player;
    /** 0..10, kept so that a track loaded later starts at the level set before. */
    private int volume = 10;

    /**
     * Callers always pass (1, 3): one player, three tracks. This class is built for exactly that,
     * so the values are not kept.
     */
    public SoundPlayer(int players, int tracks) {
    }

    /** Closes the current track and prepares track 0, 1 or 2. */
    public final void load(int track) {
        close();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/track" + track + ".mid"), "audio/midi");
            // realize then prefetch take the player's resources now, so play can start without a
            // loading delay.
            player.realize();
            player.prefetch();
        } catch (Exception e) {
        }
        // Applied after every load so that a new track keeps the level.
        setVolume(volume);
    }

    /** Starts the loaded track; loops -1 plays it for ever. */
    public final void play(int loops) {
        try {
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    /** Frees the loaded track; harmless when nothing is loaded. */
    public final void close() {
        try {
            player.close();
        } catch (Exception e) {
        }
        // Cleared even when close failed, so a closed player is never reused.
        player = null;
    }

    /** Frees everything before the object is dropped. */
    public final void release() {
        close();
    }

    /** level 0..10. */
    public final void setVolume(int level) {
        // Stored first so that the level survives while no track is loaded; the control takes
        // 0..100, so level 7 becomes 70.
        volume = level;
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 10);
        } catch (Exception e) {
        }
    }

    /** Media time in microseconds; callers pass 0 to rewind. */
    public final void setPosition(long t) {
        try {
            player.setMediaTime(t);
        } catch (Exception e) {
        }
    }
}
