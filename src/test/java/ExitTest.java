/*
 * Checks both exits of the main menu in one run: More games is opened, left with back and
 * reopened, and its left soft key ends the MIDlet; then, on the same canvas, the Quit prompt is
 * confirmed. running is set true before each exit key, so the assertFalse that follows proves that
 * key cleared it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 3: the main menu's exits. Both end the MIDlet, so they run in one test, in a JVM of their
 * own.
 */
public class ExitTest {

    @Test
    public void moreGamesAndQuitEndTheGame() throws Exception {
        GameCanvas c = GameDriver.startFramed();
        GameDriver.toMainMenu();
        // More games (entry 8, up from New game): back returns, the left soft key leaves.
        GameDriver.key(GameDriver.UP, 1);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-22, GameCanvas.currentState);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        assertEquals(-4, GameCanvas.currentState);
        GameDriver.key(GameDriver.UP, 1);
        GameDriver.key(GameDriver.FIRE, 2);
        assertEquals(-22, GameCanvas.currentState);
        c.running = true;
        GameDriver.key(GameDriver.SOFT_LEFT, 1);
        assertFalse(c.running);
        // The emulator ends the MIDlet on its own thread, so the test polls for up to two seconds.
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameDriver.midlet, 2000);
        // Quit (entry 7): the prompt closes and the next state -7 ends the game. The emulator hid
        // the ended MIDlet's canvas, so its pause dialog is closed first.
        GameDriver.waitFor("the canvas to hide", () -> GameCanvas.dialogOpen, 2000);
        GameDriver.key(GameDriver.SOFT_LEFT, 1);
        GameDriver.key(GameDriver.SOFT_RIGHT, 2);
        // Two presses up from New game reach Quit, entry 7, as one press reached entry 8.
        GameDriver.key(GameDriver.UP, 1);
        GameDriver.key(GameDriver.UP, 1);
        GameDriver.key(GameDriver.FIRE, 8);
        assertEquals(-20, GameCanvas.currentState);
        c.running = true;
        GameDriver.key(GameDriver.SOFT_LEFT, 6);
        assertEquals(-7, GameCanvas.nextState);
        assertFalse(c.running);
    }
}
