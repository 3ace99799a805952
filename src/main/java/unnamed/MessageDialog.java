package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The navigation header of the result screens: the screen's title line between a previous and a
 * next arrow, with the node's title above and its details below.
 */
public class MessageDialog extends ItemBase {
    /**
     * A ResourceStore label that starts with this marker is replaced by the title the screen
     * computes (position and total); in the detail view the marker inside the label is replaced.
     */
    public static final String PLACEHOLDER = "%auto%";
    /**
     * Width of an arrow and half its height, in pixels.
     */
    private static final int ARROW = 6;

    public String title;
    public String message;
    public String details;
    /** True when the first result is reached: no previous arrow is drawn. */
    public boolean atStart;
    /** True when the last result is reached: no next arrow is drawn. */
    public boolean atEnd;

    public MessageDialog(BaseListScreen list, String title, Element node) {
        super(null, node);
        this.list = list;
        this.title = title;
    }

    public void setDetails(String details) {
        this.details = details;
        invalidate();
    }

    public void setMessage(String message) {
        this.message = message;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * The screens call this with true when the selection is at the first result (or nothing is
     * loaded yet), which hides the previous arrow.
     */
    public void setAtStart(boolean atStart) {
        this.atStart = atStart;
        refresh();
    }

    /** The screens call this with true when the selection is at the last result: no next arrow. */
    public void setAtEnd(boolean atEnd) {
        this.atEnd = atEnd;
        refresh();
    }

    public boolean isFocusable() {
        return false;
    }

    private String line() {
        // text wins over message; with both null the line is empty.
        return text != null ? text : (message != null ? message : "");
    }

    private Vector lines(Font f, String s, int w) {
        // Each side loses ARROW + 2 * PAD for an arrow. For example, with w 240 the text wraps at
        // 240 - 2 * (6 + 2 * PAD).
        return TextNode.wrap(s, f, w - 2 * (ARROW + 2 * PAD));
    }

    public int getPrefContentWidth(int h) {
        // One unwrapped line plus both arrow margins, passed through listWidth.
        return listWidth(Font.getDefaultFont().stringWidth(line()) + 2 * (ARROW + 2 * PAD));
    }

    public int getPrefContentHeight(int w) {
        // A width of 0 or less means none was given; the preferred width is used so wrapping has
        // one.
        if (w <= 0) {
            w = getPrefContentWidth(-1);
        }
        Font f = Font.getDefaultFont();
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Must use the same fonts and wrapping as paint, or the painted lines overrun the height.
        return 2 * PAD + bold.getHeight() * lines(bold, title, w).size() + f.getHeight() * lines(f, line(), w).size()
                + small.getHeight() * lines(small, details, w).size();
    }

    protected void paint(Graphics g, int w, int h) {
        Font f = Font.getDefaultFont();
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // -69 means no colour was set; light grey is used then.
        int bg = node != null ? node.backgroundColor : -69;
        g.setColor(bg != -69 ? bg : 0xE0E0E0);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        int x = ARROW + 2 * PAD;
        int y = drawLines(g, lines(bold, title, w), bold, x, PAD, false);
        // mid is the middle of the first line of the main text, where both arrows point.
        int mid = y + f.getHeight() / 2;
        y = drawLines(g, lines(f, line(), w), f, x, y, false);
        drawLines(g, lines(small, details, w), small, x, y, false);
        // The arrows are drawn last, on top of the background.
        if (!atStart) {
            g.fillTriangle(PAD, mid, PAD + ARROW, mid - ARROW, PAD + ARROW, mid + ARROW);
        }
        if (!atEnd) {
            g.fillTriangle(w - PAD, mid, w - PAD - ARROW, mid - ARROW, w - PAD - ARROW, mid + ARROW);
        }
    }
}
