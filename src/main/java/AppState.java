/*
 * Loads PNG images from the jar root by bare name, giving null instead of an exception for an
 * empty name or an unreadable file.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Resource loader: images come from the PNG files at the root of the jar.
 */
public final class AppState {

    public AppState() {
    }

    /**
     * Loads "/" + name + ".png". An empty name or a missing file gives null.
     */
    public final Image loadImage(String name) {
        if (name.length() == 0) {
            return null;
        }
        try {
            // The leading slash makes the path absolute.
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }
}
