/*
 * Lays the text out into a list of lines only when the text or the panel size changes, and draws
 * one page of that list at a time. layout splits at each two-character "/n" marker, then wraps
 * every paragraph by adding system-font character widths until the next one would pass the panel
 * width. pageCount and draw read the same lines and linesPerPage, so they always agree on the
 * pages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box in the system font: the text wraps at the panel width character by character, "/n"
 * breaks a line, and the lines are split into pages of the panel height. A text that fits on one
 * page is centred in the panel; longer texts start at the top-left of every page.
 */
public final class TextPanel {

    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Panel width, set by setSize. */
    public int width;
    private int height;
    private String text = "";
    private Vector lines = new Vector();
    private int linesPerPage = 1;

    public TextPanel() {
    }

    public final void setSize(int w, int h) {
        width = w;
        height = h;
        layout();
    }

    public final void setText(String s) {
        text = s;
        layout();
    }

    public final int pageCount() {
        // Rounds up: 7 lines at 3 a page make 3 pages; an empty text has no lines and still counts
        // as one page.
        int count = (lines.size() + linesPerPage - 1) / linesPerPage;
        if (count < 1) {
            return 1;
        }
        return count;
    }

    /**
     * Draws page page (0-based) in white with its top-left corner at (x, y), clipped to the panel
     * within Painter's bounds. The caller's clip is restored afterwards.
     */
    public final void draw(Graphics g, int x, int y, int page) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        Painter.clipWithin(g, x, y, width, height);
        g.setFont(FONT);
        g.setColor(16777215);
        int lineHeight = FONT.getHeight();
        boolean onePage = lines.size() <= linesPerPage;
        int top = y;
        if (onePage) {
            // Example: height 60 with two 15-pixel lines puts the first line at y + 15.
            top = y + (height - lines.size() * lineHeight) / 2;
        }
        for (int i = 0; i < linesPerPage && page * linesPerPage + i < lines.size(); i++) {
            String line = (String) lines.elementAt(page * linesPerPage + i);
            if (onePage) {
                g.drawString(line, x + width / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                g.drawString(line, x, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Splits the text into lines. setText may come before setSize, so both call this.
     */
    private void layout() {
        lines.removeAllElements();
        // Never below 1, so pageCount cannot divide by zero and a panel lower than one line still
        // shows a line.
        linesPerPage = height / FONT.getHeight();
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf("/n", start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            int lineStart = 0;
            int lineWidth = 0;
            for (int i = 0; i < paragraph.length(); i++) {
                int w = FONT.charWidth(paragraph.charAt(i));
                // i > lineStart keeps a character wider than the panel on a line of its own
                // instead of adding empty lines; before setSize the width is 0, so every character
                // gets its own line.
                if (lineWidth + w > width && i > lineStart) {
                    lines.addElement(paragraph.substring(lineStart, i));
                    lineStart = i;
                    lineWidth = 0;
                }
                lineWidth += w;
            }
            // A text ending in "/n" adds no empty last line, but an empty paragraph between two
            // markers does: "a/n/nb" gives a, an empty line and b.
            if (paragraph.length() > 0 || end < text.length()) {
                lines.addElement(paragraph.substring(lineStart));
            }
            start = end + 2;
        }
    }
}
