/*
 * Drawing and number helpers shared by the screens. drawPanel builds a framed panel of any size
 * from a nine-cell skin image, tiling edges and centre under a clip taken from Painter's shared
 * bounds, and drawPanelTransition reuses it at a scaled size to animate a panel opening. The
 * soft-key drawer and the overlap test work on plain coordinates and the fixed 240x320 screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the screens: random numbers, the soft-key icons, the panel frame drawn
 * from the "ui" skin image, and a rectangle overlap test.
 */
public final class RandomUtil {

    /**
     * One generator for the whole program, created with the class.
     */
    private static Random random = new Random();

    /**
     * Returns a random int in 0..n-1, or 0 when n is 0 or less.
     */
    public static int nextInt(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    /**
     * icon1Image holds three icons of equal width side by side: 0 confirm, 1 back, 2 the in-game
     * menu icon. Confirm and the menu icon sit in the bottom-left corner (left soft key), back in
     * the bottom-right corner (right soft key).
     */
    public static void drawSoftKey(Graphics g, Image icon1Image, int which) {
        int w = icon1Image.getWidth() / 3;
        int h = icon1Image.getHeight();
        int x = 0;
        if (which == 2) {
            x = 240 - w;
        }
        // The clip is reset to the full screen so that an earlier clip cannot hide the icon; the
        // caller's clip is not restored.
        g.setClip(0, 0, 240, 320);
        // The icon drawn is which - 1: 1 gives the first icon at the left, 2 the second at the
        // right edge, 3 the third at the left.
        g.drawRegion(icon1Image, (which - 1) * w, 0, w, h, 0, x, 320 - h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The ui image is a 3x3 grid of equal cells: corners, edges and the centre. The edges and the
     * centre are tiled to fill (x, y, w, h). Drawing stays inside the rectangle within Painter's
     * bounds, and the caller's clip is restored afterwards.
     */
    public static void drawPanel(Graphics g, Image ui, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int c = ui.getWidth() / 3;
        int r = ui.getHeight() / 3;
        Painter.clipWithin(g, x, y, w, h);
        // Centre and edge tiles step one cell at a time while they start before the right border
        // cell; with w 50 and c 16 they start at x + 16 and x + 32, and the second runs past x +
        // 34, where the right edge and the corners drawn later cover it.
        for (int i = x + c; i < x + w - c; i += c) {
            for (int j = y + r; j < y + h - r; j += r) {
                g.drawRegion(ui, c, r, c, r, 0, i, j, Graphics.TOP | Graphics.LEFT);
            }
            g.drawRegion(ui, c, 0, c, r, 0, i, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(ui, c, r * 2, c, r, 0, i, y + h - r, Graphics.TOP | Graphics.LEFT);
        }
        for (int j = y + r; j < y + h - r; j += r) {
            g.drawRegion(ui, 0, r, c, r, 0, x, j, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(ui, c * 2, r, c, r, 0, x + w - c, j, Graphics.TOP | Graphics.LEFT);
        }
        // Corners go last so that they sit over any edge tile that ran into them.
        g.drawRegion(ui, 0, 0, c, r, 0, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(ui, c * 2, 0, c, r, 0, x + w - c, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(ui, 0, r * 2, c, r, 0, x, y + h - r, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(ui, c * 2, r * 2, c, r, 0, x + w - c, y + h - r, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The panel opening: at step 0 nothing is drawn, from step steps on the whole panel. In between
     * the panel is step/steps of its size, centred on the full panel: style 1 grows in height,
     * 2 in width, 3 in both.
     */
    public static void drawPanelTransition(Graphics g, Image ui, int x, int y, int w, int h, int step, int steps, int style) {
        if (step <= 0) {
            return;
        }
        if (step > steps) {
            step = steps;
        }
        int pw = w;
        int ph = h;
        if (style != 2) {
            // Example: h 100 at step 3 of 10 gives ph 30, drawn from y + 35.
            ph = h * step / steps;
        }
        if (style != 1) {
            pw = w * step / steps;
        }
        drawPanel(g, ui, x + (w - pw) / 2, y + (h - ph) / 2, pw, ph);
    }

    /**
     * a and b are {x, y, w, h}. Returns 1 when the rectangles share at least one pixel, else 0.
     */
    public static int overlap(int[] a, int[] b) {
        // The comparisons are strict, so rectangles that only touch, such as a at x 0 with w 10
        // and b at x 10, give 0.
        if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]) {
            return 1;
        }
        return 0;
    }
}
