/*
 * Starts the game once: the first startApp builds the GameCanvas, makes it the current screen and
 * runs it on a thread of its own, while later resumes and pauses leave that canvas and its thread
 * alone.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas and starts its frame thread.
 */
public final class MainMIDlet extends MIDlet {

    private GameCanvas canvas;

    /**
     * Called again after pauseApp; the canvas and its thread are made only the first time.
     */
    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Ends the MIDlet at once; the canvas thread is not stopped here.
        notifyDestroyed();
    }

    /**
     * The JAD or manifest value of key, or null when it is absent.
     */
    public final String readProperty(String key) {
        return getAppProperty(key);
    }
}
