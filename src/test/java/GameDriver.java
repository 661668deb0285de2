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

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static MainMIDlet midlet;
    public static GameCanvas canvas;

    /** Starts the game the first time and returns its canvas. */
    public static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "Program.jad",
                "--resizableDevice", "240", "320", "MainMIDlet"});
            midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
            waitFor("the canvas to show", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas, 5000);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /** Presses and releases a key through the emulator's event queue, as the device keypad does. */
    public static void press(int keyCode) {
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
        if (frameSteps != null) {
            return;
        }
        canvas.running = false;
        Thread.sleep(300);
        String[] names = {"processKeys", "unloadState", "enterState", "updateFrame"};
        frameSteps = new Method[names.length];
        for (int i = 0; i < names.length; i++) {
            frameSteps[i] = GameCanvas.class.getDeclaredMethod(names[i]);
            frameSteps[i].setAccessible(true);
        }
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
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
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
