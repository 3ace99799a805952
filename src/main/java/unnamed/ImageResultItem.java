package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image of a result, aligned as its node says (halign 2 centre, 1 right, else left).
 * It has no height until an image is set.
 */
public class ImageResultItem extends ItemBase {
    public Image image;

    public ImageResultItem(String label, Image image, BaseListScreen list, Element node) {
        super(label, node);
        this.image = image;
        // With a list set, refresh() repaints the list rather than the item.
        this.list = list;
    }

    /** Shows the image; with now true the item is repainted at once. */
    public void setImage(Image image, boolean now) {
        this.image = image;
        // The item is laid out again because its height follows the image: with no image it has
        // none.
        invalidate();
        if (now) {
            refresh();
        }
    }

    public void setImageNode(ImageNode imageNode) {
        this.node = imageNode;
    }

    public boolean isFocusable() {
        // Items still waiting for their image cannot take the focus.
        return visible && image != null;
    }

    public int getPrefContentWidth(int h) {
        // Inside a list, the item spans the list's width. Inside a Form, it is the image width
        // plus padding; for example, an image 40 wide gives 44.
        return listWidth(image != null ? image.getWidth() + 2 * PAD : 0);
    }

    public int getPrefContentHeight(int w) {
        return image != null ? image.getHeight() + 2 * PAD : 0;
    }

    protected void paint(Graphics g, int w, int h) {
        if (image == null) {
            return;
        }
        int align = node != null ? node.halign : 0;
        if (align == 2) {
            g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (align == 1) {
            g.drawImage(image, w - PAD, h / 2, Graphics.RIGHT | Graphics.VCENTER);
        } else {
            g.drawImage(image, PAD, h / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        if (focused) {
            // -69 is passed on so that drawFocus falls back to FOCUS_COLOR.
            drawFocus(g, w, h, node != null ? node.focusColor : -69);
        }
    }
}
