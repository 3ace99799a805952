/*
 * A list item whose usable width and weight are divided by a scale factor, and which is laid out
 * once with a fixed offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScaledListItem extends ListItem
{
    public int scale;
    
    public ScaledListItem(final Element viewNode, final int width, final int height, final String label, final int scale) {
        super(viewNode, width, height, label);
        this.scale = 1;
        this.scale = scale;
        // scale must be non-zero; scale 4 gives a weight of 100 / 4 = 25.
        super.weight = 100 / scale;
    }
    
    public final int availableWidth() {
        // For totalWidth 240, offset 40 and scale 2 this gives (240 - 40) / 2 = 100.
        return (super.totalWidth - super.offset) / this.scale;
    }
    
    public final void paintContent(final Graphics graphics, final int x, final int y) {
        super.listNode.paintAt(x, y, super.drawOffset, graphics);
    }
    
    public final void sizeChanged(final int w, final int h) {
        synchronized (this) {
            super.listNode.setSize(w, h);
            super.listNode.layout();
            super.rootNode.setSize(w, h);
            // Only a width change flags a new layout; a new height is just recorded.
            if (super.lastWidth != w) {
                super.needsLayout = true;
            }
            super.lastWidth = w;
            super.lastHeight = h;
        }
    }
    
    // Lays the content out once, using the width left after the offset.
    public final void applyOffset(final int offset) {
        if (super.laidOut) {
            return;
        }
        super.offset = offset;
        super.setContentSize(this.availableWidth(), this.contentHeight());
        super.laidOut = true;
    }
}
