package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Form item showing a percentage node: the node is laid out at the item's size and paints
 * itself.
 */
public class PercentItem extends ItemBase {
    private int prefW = -1;
    private int prefH = -1;

    public PercentItem(String label, Element node) {
        super(label, node);
    }

    public void setPreferredSize(int w, int h) {
        prefW = w;
        prefH = h;
        super.setPreferredSize(w, h);
    }

    public boolean isFocusable() {
        return false;
    }

    public int getPrefContentWidth(int h) {
        // A size set through setPreferredSize wins; 0 or -1 means none, and the node's own size is
        // used.
        return prefW > 0 ? prefW : node.width;
    }

    public int getPrefContentHeight(int w) {
        return prefH > 0 ? prefH : node.height;
    }

    protected void paint(Graphics g, int w, int h) {
        synchronized (node) {
            // Locked on the node so sizing and layout are not interleaved with other code doing
            // the same; a layout is run only when the size changed.
            if (node.width != w || node.height != h) {
                node.setSize(w, h);
                node.layout();
            }
        }
        node.paint(g);
    }
}
