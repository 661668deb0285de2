/*
 * Draws text with a fixed-width bitmap font cut from one image, and plain system-font text beside
 * it. load takes the image and the cell size, the caller then fills glyphTable, and drawString
 * looks each character up in that table to find the cell to copy. Every character advances the
 * same charWidth, so a width is just length times cell width and no per-glyph data is needed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: an image of equal cells, and glyphTable, the character codes of the cells in
 * order (left to right, then the next row of cells). Also draws Chinese text in the system font.
 */
public final class ImageDrawer {

    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Character codes of the image's cells, in cell order. */
    public int[] glyphTable;
    public int lineHeight;
    /** Advance per character in pixels (the cell width). */
    public int charWidth;
    private Image image;
    private int cellHeight;

    /**
     * Loads the font image name with cells of cellW x cellH. The image is the same for every
     * language (the caller sets the glyph table of language lang), and the glyph table has both
     * letter cases, so lang and flag change nothing here.
     */
    public final void load(AppState loader, String name, int lang, int cellW, int cellH, boolean flag) {
        image = loader.loadImage(name);
        charWidth = cellW;
        cellHeight = cellH;
        lineHeight = cellH;
    }

    /**
     * Draws s one cell per character; a character missing from glyphTable leaves a blank cell.
     * The anchor's HCENTER or RIGHT bit places the text horizontally, otherwise (x, y) is its
     * top-left corner.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Example: five characters in 8-pixel cells move x left by 20; centring wins when both
            // HCENTER and RIGHT are set.
            x -= stringWidth(s) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        // Cells per image row: cell k is at column k % columns and row k / columns, so with 16
        // columns cell 33 is the second cell of the third row.
        int columns = image.getWidth() / charWidth;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // A linear search where the first match wins; when none matches nothing is drawn, but
            // i still advances the pen by one cell.
            for (int k = 0; k < glyphTable.length; k++) {
                if (glyphTable[k] == c) {
                    g.drawRegion(image, k % columns * charWidth, k / columns * cellHeight, charWidth, cellHeight, 0, x + i * charWidth, y,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }
    }

    public final int stringWidth(String s) {
        return s.length() * charWidth;
    }

    public final int fontHeight() {
        return cellHeight;
    }

    /**
     * Draws s in the system font and the current colour; anchor as in Graphics.drawString.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(FONT);
        g.drawString(s, x, y, anchor);
    }
}
