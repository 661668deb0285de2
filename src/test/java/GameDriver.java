/*
 * Test harness: start boots the game in MicroEmulator and waits for its GameCanvas, then
 * takeOverFrames stops the game's thread and calls the canvas's per-frame methods by reflection,
 * so each test steps frames itself with frames, key and until. GameCanvas keeps its game state in
 * static fields, so helpers such as startStage and clearRecords set those fields directly instead
 * of playing through the menus. midlet, canvas, frameSteps and screen are set once and shared by
 * every test in the JVM.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMIDlet headless inside MicroEmulator (240x320 device, in-memory record store), once
 * per JVM (surefire forks a fresh JVM for each test class), and drives its GameCanvas with the
 * device key codes a player presses.
 */
public final class GameDriver {

    /**
     * The device key codes that KeyMap turns into up, down, left, right, fire and the two soft
     * keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static MainMIDlet midlet;
    public static GameCanvas canvas;

    /** Starts the game the first time and returns its canvas. */
    public static synchronized GameCanvas start() {
        // The null check inside a synchronized method starts the emulator only once per JVM.
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "Program.jad",
                "--resizableDevice", "240", "320", "MainMIDlet"});
            midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
            // Polled for up to five seconds rather than read once, so the test does not depend on
            // when the canvas becomes current.
            waitFor("the canvas to show", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas, 5000);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /** start(), then, at the sound prompt (-11), takeOverFrames(): the test runs the frames from here. */
    public static GameCanvas startFramed() throws Exception {
        start();
        waitForState(-11, 10000);
        takeOverFrames();
        return canvas;
    }

    /** From the sound prompt, as a player: FIRE answers it (sound on), FIRE on the title opens the main menu. */
    public static void toMainMenu() throws Exception {
        frames(15);
        key(FIRE, 2);
        key(FIRE, 2);
        assertEquals(-4, GameCanvas.currentState);
    }

    /** Presses and releases a key through the emulator's event queue, as the device keypad does. */
    public static void press(int keyCode) {
        // Unlike key, this goes through the emulator's display, which passes the events on to the
        // canvas.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    private static Method[] frameSteps;
    private static Image screen;

    /**
     * Stops the game's own thread once it is at rest, so that a test then runs the frames itself
     * with frames(n): the same steps, in the same order, as GameCanvas.run(), without the waits.
     */
    public static synchronized void takeOverFrames() throws Exception {
        // Later calls return at once, so every test may call startFramed.
        if (frameSteps != null) {
            return;
        }
        canvas.running = false;
        // Gives the game's thread time to see running false and leave its loop, so that it and the
        // test never step the canvas at the same time.
        Thread.sleep(300);
        // The same order as run(), so test frames behave like real ones.
        String[] names = {"processKeys", "unloadState", "enterState", "updateFrame"};
        frameSteps = new Method[names.length];
        for (int i = 0; i < names.length; i++) {
            frameSteps[i] = GameCanvas.class.getDeclaredMethod(names[i]);
            frameSteps[i].setAccessible(true);
        }
        // An off-screen 240x320 image, so paint runs every frame as it would on the device.
        screen = Image.createImage(240, 320);
    }

    /** Runs n whole frames (keys, release, init, tick, paint), after takeOverFrames(). */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            for (Method step : frameSteps) {
                step.invoke(canvas);
            }
            canvas.paint(screen.getGraphics());
        }
    }

    /** Queues a key press and its release, as keyPressed/keyReleased do, for the next frames. */
    public static void key(int keyCode) {
        // Called directly on the canvas, so the key is only queued; a following frame acts on it.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** key(keyCode), then n frames. */
    public static void key(int keyCode, int n) throws Exception {
        key(keyCode);
        frames(n);
    }

    /**
     * Runs frames until done holds, at most maxFrames; the idle counter is reset every frame, as by a
     * player who keeps pressing now and then, so that the idle pause (450 frames) never opens.
     */
    public static void until(BooleanSupplier done, int maxFrames) throws Exception {
        // The condition is checked before each frame, so one already true runs no frames; at most
        // maxFrames frames run before it gives up.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("condition not reached in " + maxFrames + " frames (currentState "
                    + GameCanvas.currentState + ", stage state " + GameCanvas.battleScreen.currentState + ")");
            }
            canvas.idleTicks = 0;
            frames(1);
        }
    }

    /**
     * Starts stage id as the program does: its detail (-13), opened on its stage-list cell (made
     * open), is confirmed (bonusLevel 1, map play); a key on the loaded card (46) starts game 46 + id.
     */
    public static void startStage(int id) throws Exception {
        int cell = 0;
        // Finds the grid slot holding id; id 1 is at [0][3], which is slot 3.
        while (LevelTable.stageGrid[cell / 4][cell % 4] != id) {
            cell++;
        }
        // Sets the state the stage list would leave: not in battle, the cursor on the slot, the
        // slot open, and the detail screen -13 next.
        GameCanvas.inBattle = false;
        canvas.selectedRow = (byte) (cell / 4);
        canvas.selectedCol = (byte) (cell % 4);
        canvas.slotStatus[cell] = 2;
        GameCanvas.nextState = -13;
        frames(2);
        key(FIRE, 22);
        assertEquals(46, GameCanvas.battleScreen.currentState);
        key(FIRE, 2);
        assertEquals(46 + id, GameCanvas.battleScreen.currentState);
    }

    /** Every stage's records back to the defaults held by "COM ", as on a first start. */
    public static void clearRecords() {
        for (int id = 1; id <= 16; id++) {
            for (int t = 0; t < 3; t++) {
                // The records of stage id are rows id + 15 of playerStats, so stage 1 is row 16
                // and stage 16 is row 31; the gold, silver and bronze thresholds become the
                // scores.
                GameCanvas.playerStats[id + 15][t] = LevelTable.thresholds[id - 1][t];
                GameCanvas.ownerNames[id - 1][t] = "COM ";
            }
        }
    }

    /**
     * A text of count short lines, each ended by TextPanel's "/n" break: whatever the font, it
     * takes more than one page in a panel less than count pixels high.
     */
    public static String lines(int count) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            // Appends the two characters / and n, TextPanel's marker, not a newline.
            text.append(i).append("/n");
        }
        return text.toString();
    }

    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        // A wall-clock deadline, since the condition is changed by another thread rather than by
        // frames run here.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (currentState " + GameCanvas.currentState
                    + ", nextState " + GameCanvas.nextState + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the canvas has switched to state (currentState). */
    public static void waitForState(int state, long timeoutMillis) {
        waitFor("state " + state, () -> GameCanvas.currentState == state, timeoutMillis);
    }
}
