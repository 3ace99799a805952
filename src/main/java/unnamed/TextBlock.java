package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * A block of nodes (type 108) shown as one item; create wraps a laid-out node in a form item.
 */
public class TextBlock extends Element {

    public TextBlock() {
        // 108 is the type of this block.
        super(108);
    }

    /** A form item of width by height that paints node (already sized and laid out). */
    public static Item create(final Element node, final int width, final int height) {
        return new Block(node, width, height);
    }

    private static final class Block extends CustomItem {
        private final Element node;
        private final int width;
        private final int height;

        Block(final Element node, final int width, final int height) {
            // No label, so the item takes up no space beyond the node.
            super(null);
            this.node = node;
            this.width = width;
            this.height = height;
        }

        /**
         * Minimum and preferred sizes are all the given width and height, whatever the form
         * offers. The item therefore keeps the size the node was laid out for.
         */
        protected int getMinContentWidth() {
            return this.width;
        }

        protected int getMinContentHeight() {
            return this.height;
        }

        protected int getPrefContentWidth(final int h) {
            return this.width;
        }

        protected int getPrefContentHeight(final int w) {
            return this.height;
        }

        /**
         * w and h are ignored; the node draws at its own laid-out coordinates.
         */
        protected void paint(final Graphics g, final int w, final int h) {
            this.node.paint(g);
        }
    }
}
