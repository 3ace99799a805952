package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One cell of a row of page cells: its text centred in a frame. The result list moves between
 * neighbouring cells with left and right.
 */
public class PagerItem extends ItemBase {
    /** Number of cells in the row this cell belongs to. */
    public int span;

    public PagerItem(String text, Element node, BaseListScreen list, int span) {
        super(null, node);
        this.text = text;
        this.list = list;
        this.span = span;
    }

    public int getPrefContentWidth(int h) {
        int w = listWidth(0);
        // With a span and a known list width the row is split evenly, e.g. 240 / 4 = 60 per cell;
        // otherwise the cell fits its text plus 2 * PAD on each side.
        return span > 0 && w > 0 ? w / span : Font.getDefaultFont().stringWidth(text) + 4 * PAD;
    }

    public int getPrefContentHeight(int w) {
        return Font.getDefaultFont().getHeight() + 4 * PAD;
    }

    protected void paint(Graphics g, int w, int h) {
        g.setColor(0x808080);
        // Inset by PAD; the -1 is there because drawRect covers width + 1 pixels.
        g.drawRect(PAD, PAD, w - 2 * PAD - 1, h - 2 * PAD - 1);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        if (text != null) {
            g.drawString(text, w / 2, 2 * PAD, Graphics.TOP | Graphics.HCENTER);
        }
        if (focused) {
            // -69 is passed when there is no node.
            drawFocus(g, w, h, node != null ? node.focusColor : -69);
        }
    }
}
