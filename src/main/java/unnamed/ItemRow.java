/*
 * Lays out two Form items side by side in one row that never takes focus. The first half is as
 * wide as its own content, and the second half takes whatever width is left. Sizes come from each
 * item's current content: an image's size, or the text's width in the default font. paint clips
 * each half to its column and restores the caller's clip after each one.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Two Form items side by side on one row: each half shows the current content of its item (the
 * text of a StringItem or TextField, the image of an ImageItem, the selection of a ChoiceGroup,
 * else its label).
 */
public class ItemRow extends ItemBase {
    public Item first;
    public Item second;

    public ItemRow(Item first, Item second) {
        // The row has no label and no view node; it only mirrors its two items.
        super(null, null);
        this.first = first;
        this.second = second;
    }

    public boolean isFocusable() {
        return false;
    }

    /** The text an item shows now, or null. */
    public static String contentOf(Item item) {
        if (item instanceof StringItem) {
            return ((StringItem) item).getText();
        }
        if (item instanceof TextField) {
            return ((TextField) item).getString();
        }
        if (item instanceof ChoiceGroup) {
            ChoiceGroup choice = (ChoiceGroup) item;
            // getSelectedIndex gives -1 when nothing is selected, so null is returned instead of
            // calling getString(-1).
            return choice.getSelectedIndex() < 0 ? null : choice.getString(choice.getSelectedIndex());
        }
        // Any other item type, including an ImageItem without an image, falls back to its label; a
        // null item gives null.
        return item == null ? null : item.getLabel();
    }

    private int halfWidth(Item item) {
        if (item instanceof ImageItem && ((ImageItem) item).getImage() != null) {
            return ((ImageItem) item).getImage().getWidth() + 2 * PAD;
        }
        // Text 40 pixels wide gives 40 + 2 * 2 = 44; a half with no text still takes 4 pixels.
        String s = contentOf(item);
        return (s == null ? 0 : Font.getDefaultFont().stringWidth(s)) + 2 * PAD;
    }

    private int halfHeight(Item item) {
        if (item instanceof ImageItem && ((ImageItem) item).getImage() != null) {
            return ((ImageItem) item).getImage().getHeight() + 2 * PAD;
        }
        // A text half is always one line of the default font high, however long the text is.
        return Font.getDefaultFont().getHeight() + 2 * PAD;
    }

    public int getPrefContentWidth(int h) {
        return halfWidth(first) + halfWidth(second);
    }

    public int getPrefContentHeight(int w) {
        int firstHeight = halfHeight(first);
        int secondHeight = halfHeight(second);
        return firstHeight > secondHeight ? firstHeight : secondHeight;
    }

    protected void paint(Graphics g, int w, int h) {
        // The clip is saved because clipRect in paintHalf can only narrow it. Without the reset,
        // the second half would be clipped to the first half's column.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int firstWidth = halfWidth(first);
        paintHalf(g, first, 0, firstWidth, h);
        g.setClip(cx, cy, cw, ch);
        paintHalf(g, second, firstWidth, w - firstWidth, h);
        g.setClip(cx, cy, cw, ch);
    }

    private static void paintHalf(Graphics g, Item item, int x, int w, int h) {
        g.clipRect(x, 0, w, h);
        if (item instanceof ImageItem && ((ImageItem) item).getImage() != null) {
            g.drawImage(((ImageItem) item).getImage(), x + PAD, h / 2, Graphics.LEFT | Graphics.VCENTER);
        } else {
            String s = contentOf(item);
            if (s != null) {
                // Text is drawn in black at the top, PAD pixels down, while an image is centred
                // vertically.
                g.setColor(0);
                g.setFont(Font.getDefaultFont());
                g.drawString(s, x + PAD, PAD, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
