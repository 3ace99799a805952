package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows an Element tree: lays it out at the item's width, takes its height from the tree and
 * paints it. The tree's root visibility follows the focus (1 focused, 0 not), so children of mode
 * 1 show only while focused, children of mode 0 only while not, and mode 2 always.
 */
public class ListItem extends ItemBase {
    /** The key the item was made for (a category key in CategoryForm, the config URL in SearchForm). */
    public String key;
    /** Width and height of the screen the item was made for. */
    public int width;
    public int height;
    /** True while this entry is the chosen (focused) one; CategoryForm acts on it. */
    public boolean askFirst;
    /** The form holding the item (SearchForm sets itself), whose refreshMedia repaints its items. */
    public MediaListener listener;
    /** The result the item shows, on the result screens. */
    public ResultItem result;
    /** The tree painted. */
    public Element listNode;
    /** The tree the item was made from, sized with the item. */
    public Element rootNode;
    /** Flag handed to Element.paintAt: true while the item is focused. */
    public boolean drawOffset;
    /** Width available to the item: the screen width, or its percentage (setRelativeSize). */
    public int totalWidth;
    /** Pixels taken off totalWidth before the weight applies. */
    public int offset;
    /** Percentage of the width left after the offset that the content takes. */
    public int weight = 100;
    /** Size last given by sizeChanged. */
    public int lastWidth = -1;
    public int lastHeight = -1;
    /** True when the tree must be measured again. */
    public boolean needsLayout = true;
    /** True once a subclass has fixed its content size. */
    public boolean laidOut;
    private int fixedHeight;
    private int measured;
    private int measuredWidth = -1;
    private boolean measuredFocus;

    public ListItem(Element node, int width, int height, String key) {
        super(null, node);
        this.listNode = node;
        this.rootNode = node;
        this.width = width;
        this.height = height;
        this.totalWidth = width;
        this.key = key;
    }

    /**
     * Sizes the item in percent of the screen size given at construction; a width of 0 or less
     * keeps the full width, a height of 0 or less takes the height from the tree.
     */
    public void setRelativeSize(double widthPercent, double heightPercent) {
        totalWidth = widthPercent > 0 ? (int) (width * widthPercent / 100) : width;
        fixedHeight = heightPercent > 0 ? (int) (height * heightPercent / 100) : 0;
        needsLayout = true;
    }

    /** Width the content is laid out at: the weight's share of the width left after the offset. */
    public int contentWidth() {
        // For example, totalWidth 240, offset 40 and weight 50 give (240 - 40) * 50 / 100 = 100.
        return (totalWidth - offset) * weight / 100;
    }

    /** Height of the tree at the content width in the current focus state. */
    public int contentHeight() {
        return heightAt(contentWidth());
    }

    private int heightAt(int w) {
        synchronized (this) {
            // Measures again only when flagged, when the width changed or when focus changed,
            // since focus decides which children count: mode 1 only while focused, mode 0 only
            // while not.
            if (needsLayout || w != measuredWidth || focused != measuredFocus) {
                // First layout uses the screen height to find the tree's natural height; the
                // second layout below applies the chosen height.
                listNode.setSize(w, height);
                listNode.layout();
                int h = listNode.measureExtent(focused);
                // A maximum height larger than the measured extent wins.
                if (listNode.getMaxHeight() > h) {
                    h = listNode.getMaxHeight();
                }
                // A height fixed by setRelativeSize replaces the measured one; with 0 the measured
                // one is used.
                measured = fixedHeight > 0 ? fixedHeight : h;
                listNode.setSize(w, measured);
                listNode.layout();
                measuredWidth = w;
                measuredFocus = focused;
                needsLayout = false;
            }
            return measured;
        }
    }

    /** Fixes the content to w by h and lays the tree out at that size. */
    public void setContentSize(int w, int h) {
        synchronized (this) {
            listNode.setSize(w, h);
            listNode.layout();
            measuredWidth = w;
            measured = h;
            measuredFocus = focused;
            needsLayout = false;
        }
        invalidate();
    }

    public int getPrefContentWidth(int h) {
        return contentWidth();
    }

    /** 1 when the item is not visible or its tree has no height; NodeMatcher then leaves it out. */
    public int getPrefContentHeight(int w) {
        if (!visible) {
            return 1;
        }
        int cw = contentWidth();
        // A positive w narrower than the content width narrows the layout; 0 or a wider w uses the
        // content width.
        int h = heightAt(w > 0 && w < cw ? w : cw);
        // Never below 1.
        return h < 1 ? 1 : h;
    }

    public void sizeChanged(int w, int h) {
        synchronized (this) {
            listNode.setSize(w, h);
            listNode.layout();
            rootNode.setSize(w, h);
            // Only a width change makes the tree measure again; a new height alone does not.
            if (lastWidth != w) {
                needsLayout = true;
            }
            lastWidth = w;
            lastHeight = h;
        }
    }

    /** Paints the tree translated by (x, y). */
    public void paintContent(Graphics g, int x, int y) {
        g.translate(x, y);
        listNode.paint(g);
        g.translate(-x, -y);
    }

    protected void paint(Graphics g, int w, int h) {
        int cw = contentWidth();
        // The tree is painted at the content width when that is narrower than the space given.
        if (cw > 0 && cw < w) {
            w = cw;
        }
        synchronized (this) {
            // Visibility is set before any relayout below, so layout sees the current focus state.
            listNode.visibility = focused ? 1 : 0;
            drawOffset = focused;
            if (listNode.width != w || listNode.height != h) {
                // sizeChanged takes the same lock again, which Java allows for the same thread.
                sizeChanged(w, h);
            }
            paintContent(g, 0, 0);
        }
        if (focused) {
            drawFocus(g, w, h, listNode.focusColor);
        }
    }

    public void focus(int direction) {
        // Set before super.focus, so it is already true during the focus handling.
        askFirst = true;
        super.focus(direction);
    }

    public void unfocus() {
        askFirst = false;
        super.unfocus();
    }

    /** Measures the tree again (its images or texts may have changed) and repaints. */
    public void refresh() {
        // Flag set before invalidate so the size query it causes measures again.
        needsLayout = true;
        invalidate();
        super.refresh();
    }
}
