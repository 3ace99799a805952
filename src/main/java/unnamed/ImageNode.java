package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * An image node: 101 (tag n, and the copies of 105), 105 (tag a0). It is also the root of a
 * group of result templates (Category.groupList, entryList), whose defaultType names the item
 * type used for items without one. The label holds the image address (in templates with quoted
 * item-field names); value (d1) is the link the image opens.
 */
public class ImageNode extends Element {
    public String link;
    public String linkTemplate;
    public String sourceTemplate;
    public String parameter;
    /** Whether images are loaded for the copies made from this template. */
    public boolean loadImages;
    public boolean underline;
    public boolean highlight;
    public int selectionColor;
    public String selectUrl;
    public boolean focusable;
    public String defaultType;
    /** Box of the image, -1 to use the image's own size. */
    public int boxWidth;
    public int boxHeight;

    public ImageNode() {
        this(101);
    }

    public ImageNode(final int type) {
        super(type);
        // -69 means no colour set; ItemBase.drawFocus then uses FOCUS_COLOR.
        this.selectionColor = -69;
        this.defaultType = "ds";
        // -1 in both means the image's own size is used.
        this.boxWidth = -1;
        this.boxHeight = -1;
    }

    public final void copyFrom(final ImageNode from) {
        super.copyFrom(from);
        // Copies share the same Image object.
        this.image = from.image;
        this.link = from.link;
        this.linkTemplate = from.linkTemplate;
        this.sourceTemplate = from.sourceTemplate;
        this.parameter = from.parameter;
        this.loadImages = from.loadImages;
        this.underline = from.underline;
        this.highlight = from.highlight;
        this.selectionColor = from.selectionColor;
        this.selectUrl = from.selectUrl;
        this.focusable = from.focusable;
        this.defaultType = from.defaultType;
        this.boxWidth = from.boxWidth;
        this.boxHeight = from.boxHeight;
    }

    public final void setLink(final String link) {
        this.link = link;
    }

    /** The resolved select address; null keeps the current one. */
    public final void setSource(final String source) {
        if (source != null) {
            this.selectUrl = source;
        }
    }

    /** The value (d1): the link the image opens, also kept as the template of the copies' link. */
    public final void setValue(final String value) {
        if (value != null) {
            // The link is kept twice: linkTemplate holds the value as written, while link can
            // change later through setLink.
            this.linkTemplate = value;
            this.link = value;
        }
    }

    public final void setDimensions(final int width, final int height) {
        this.boxWidth = width;
        this.boxHeight = height;
    }

    /** Height of the image box with its padding, 0 without an image or box. */
    public final int imageHeight() {
        // A positive box height wins over the image's height. For example, with boxHeight -1, an
        // image 20 high and padV 3, this returns 26.
        final int h = (this.boxHeight > 0) ? this.boxHeight : (this.image != null) ? this.image.getHeight() : 0;
        return (h == 0) ? 0 : h + 2 * this.padV;
    }

    public int measureExtent(final boolean focused) {
        // The node reaches down to whichever is lower: the bottom of the image or the extent of
        // the children.
        return Math.max(this.top + this.imageHeight(), super.measureExtent(focused));
    }

    public int getMaxHeight() {
        return Math.max(this.top + this.imageHeight(), super.getMaxHeight());
    }

    /** Draws the image in its box, aligned by halign and valign, then the children. */
    public void paint(final Graphics g) {
        if (this.image != null) {
            // Without a box, the image is aligned within the node's width less the horizontal
            // padding.
            final int bw = (this.boxWidth > 0) ? this.boxWidth : this.width - 2 * this.padH;
            final int bh = this.imageHeight() - 2 * this.padV;
            int x = this.padH;
            int y = this.top + this.padV;
            if (this.halign == 1) {
                // When the image is wider than the box, the offset is negative and the image runs
                // past the left edge. For example, with bw 100 and an image 40 wide, centring adds
                // 30 to x.
                x += bw - this.image.getWidth();
            } else if (this.halign == 2) {
                x += (bw - this.image.getWidth()) / 2;
            }
            // Without a box, bh equals the image height, so vertical alignment adds nothing.
            if (this.valign == 1) {
                y += bh - this.image.getHeight();
            } else if (this.valign == 2) {
                y += (bh - this.image.getHeight()) / 2;
            }
            g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The children are painted after the image, so they draw over it.
        super.paint(g);
    }

    /** The view codes (3000, 5000, 5100) open the image's link. */
    public boolean dispatchKey(final SearchMIDlet midlet, final int key) {
        // Keys other than these, and any key on a node with no link, go to Element's handling.
        if (this.link != null && (key == 3000 || key == 5000 || key == 5100)) {
            return LinkHandler.getInstance().execute(String.valueOf(key), this.link, midlet);
        }
        return super.dispatchKey(midlet, key);
    }
}
