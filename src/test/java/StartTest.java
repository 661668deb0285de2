/*
 * Drives the game from its start through states -2, -3 and -11 and the sound prompt to the main
 * menu, waiting on each state with a timeout in milliseconds, then checks the music level and the
 * menu entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 2: the game starts from MainMIDlet and a player reaches the main menu.
 */
public class StartTest {

    @Test
    public void startReachesMainMenu() {
        // The returned canvas is read directly below for slideTimer, musicLevel and menuIndex.
        GameCanvas canvas = GameDriver.start();
        // Logo -2 and the loading bar -3 run by themselves.
        GameDriver.waitForState(-2, 3000);
        GameDriver.waitForState(-3, 5000);
        GameDriver.waitForState(-11, 5000);
        // Sound prompt: keys count once the options have slid in; FIRE answers the preset "yes".
        GameDriver.waitFor("the sound prompt to settle", () -> canvas.slideTimer == 0, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 3000);
        // Answering the prompt with FIRE must leave musicLevel at 6 by the time state 0 is
        // reached.
        assertEquals(6, canvas.musicLevel);
        // Title: any key opens the main menu, on its entry 2 (New game).
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(-4, 3000);
        assertEquals(2, canvas.menuIndex);
    }
}
