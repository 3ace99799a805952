package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas that holds ItemBase items, lays them out one under the other at the canvas width,
 * paints them below a title bar with vertical scrolling and moves the focus with UP and DOWN.
 * FIRE hands the focused item's default command to the command listener.
 */
public class BaseListScreen extends Canvas {
    /** The items in display order; the array always has exactly itemCount() entries. */
    public ItemBase[] cells = new ItemBase[0];
    /** Index of the focused cell, -1 when none. */
    public int focusIndex = -1;
    /** Vertical translation of the content, 0 at the top and negative when scrolled down. */
    public int scrollOffset;
    /** Total height of the laid-out content. */
    public int viewHeight;
    /**
     * Snapshot made by the last layout. paint works on these three arrays together, so they stay
     * consistent while cells is replaced.
     */
    private ItemBase[] laid = cells;
    private int[] tops = new int[0];
    private int[] heights = new int[0];
    private CommandListener listener;

    public BaseListScreen(String title) {
        setTitle(title);
    }

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        listener = l;
    }

    public int itemCount() {
        return cells.length;
    }

    /** Returns the item at the index, or null outside the list. */
    public ItemBase itemAt(int index) {
        return (index < 0 || index >= cells.length) ? null : cells[index];
    }

    public void addItem(ItemBase item) {
        insertItem(cells.length, item, false);
    }

    /** Inserts the item before the index; the focused item keeps the focus. */
    public void insertItem(int index, ItemBase item, boolean refresh) {
        if (item == null) return;
        if (index < 0) index = 0;
        if (index > cells.length) index = cells.length;
        ItemBase[] n = new ItemBase[cells.length + 1];
        System.arraycopy(cells, 0, n, 0, index);
        System.arraycopy(cells, index, n, index + 1, cells.length - index);
        n[index] = item;
        cells = n;
        item.list = this;
        // The focused item shifts along with the insertion. When no item has focus (-1), the index
        // stays -1.
        if (focusIndex >= index) focusIndex++;
        // The first focusable item inserted into an unfocused list takes the focus, with key code
        // 0.
        if (focusIndex == -1 && canFocus(index)) moveFocus(index, 0);
        if (refresh) repaint();
    }

    public void clearItems() {
        // The focused item is told it lost the focus before it is dropped.
        if (itemAt(focusIndex) != null) cells[focusIndex].unfocus();
        cells = new ItemBase[0];
        focusIndex = -1;
        scrollOffset = 0;
        repaint();
    }

    /** True when the cell can take the focus. */
    public boolean canFocus(int i) {
        ItemBase item = itemAt(i);
        return item != null && item.visible && item.isFocusable();
    }

    /**
     * First focusable index from the given one going forward or backward (the index itself
     * included); -1 when there is none.
     */
    public int findSelectable(int index, boolean forward) {
        if (forward) {
            // The start index is clamped into the list, so callers may pass focusIndex ± 1 at
            // either end.
            for (int i = Math.max(index, 0); i < cells.length; i++) if (canFocus(i)) return i;
        } else {
            for (int i = Math.min(index, cells.length - 1); i >= 0; i--) if (canFocus(i)) return i;
        }
        return -1;
    }

    public int currentIndex() {
        return focusIndex;
    }

    /** Moves the focus to the cell, telling the item the key that moved it. */
    public void moveFocus(int index, int keycode) {
        // Refocusing the same cell does nothing, so the item gets no second focus() call.
        if (index == focusIndex || itemAt(index) == null) return;
        if (itemAt(focusIndex) != null) cells[focusIndex].unfocus();
        focusIndex = index;
        cells[index].focus(keycode);
        updateFocus();
        repaint();
    }

    /** Called after the focus moved; keeps the focused item in view. */
    public void updateFocus() {
        ensureVisible();
    }

    /** Height of the title bar above the list. */
    public int titleHeight() {
        // The 4 pixels are padding around the title drawn at (2, 2).
        return getTitle() == null ? 0 : Font.getDefaultFont().getHeight() + 4;
    }

    /** Lays the items out at the canvas width and keeps the scroll offset in range. */
    public synchronized void refreshLayout() {
        int w = getWidth();
        ItemBase[] c = cells;
        int[] t = new int[c.length], hs = new int[c.length];
        int y = 0;
        for (int i = 0; i < c.length; i++) {
            t[i] = y;
            // Hidden items and negative preferred heights take no space.
            hs[i] = (c[i] != null && c[i].visible) ? Math.max(c[i].prefHeight(w), 0) : 0;
            y += hs[i];
        }
        laid = c;
        tops = t;
        heights = hs;
        viewHeight = y;
        clampScroll();
    }

    private void clampScroll() {
        // Example: an area of 200 and content of 500 give a minimum of −300. Content shorter than
        // the area cannot scroll.
        int min = Math.min(0, getHeight() - titleHeight() - viewHeight);
        if (scrollOffset < min) scrollOffset = min;
        if (scrollOffset > 0) scrollOffset = 0;
    }

    /** Scrolls so that the focused item is in view, its top first when it is taller than the view. */
    public synchronized void ensureVisible() {
        refreshLayout();
        if (focusIndex < 0 || focusIndex >= tops.length) return;
        int area = getHeight() - titleHeight();
        int top = tops[focusIndex], bottom = top + heights[focusIndex];
        if (bottom + scrollOffset > area) scrollOffset = area - bottom;
        // This is checked after the bottom check, so for an item taller than the view its top
        // stays visible.
        if (top + scrollOffset < 0) scrollOffset = -top;
        clampScroll();
    }

    /** Scrolls so that the item at the index is at the top of the view. */
    public synchronized void scrollToItem(int index, boolean refresh) {
        refreshLayout();
        if (index >= 0 && index < tops.length) scrollOffset = -tops[index];
        clampScroll();
        if (refresh) repaint();
    }

    private int step() {
        // Each scroll step is a third of the list area, and at least 1 pixel.
        return Math.max((getHeight() - titleHeight()) / 3, 1);
    }

    public void scrollUp(int times) {
        scrollOffset += times * step();
        clampScroll();
        repaint();
    }

    public void scrollDown(int times) {
        scrollOffset -= times * step();
        // refreshLayout also clamps, against the current content height.
        refreshLayout();
        repaint();
    }

    /**
     * UP and DOWN first scroll through a focused item taller than the view, then move the focus
     * to the neighbouring focusable item, and scroll when there is none. FIRE sends the focused
     * item's default command to the command listener.
     */
    public void keyPressed(int keyCode) {
        int action;
        try {
            // Some key codes have no game action and make getGameAction throw. Such keys are
            // ignored.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return;
        }
        if (action == UP || action == DOWN) {
            boolean down = action == DOWN, inside = false;
            int area = getHeight() - titleHeight();
            synchronized (this) {
                refreshLayout();
                int f = focusIndex;
                if (f >= 0 && f < tops.length) {
                    // True while the focused item still extends past the edge in the direction of
                    // travel.
                    inside = down ? tops[f] + heights[f] + scrollOffset > area : tops[f] + scrollOffset < 0;
                }
            }
            // Scrolling runs outside the lock, because scrollUp and scrollDown take it themselves.
            if (inside) {
                if (down) scrollDown(1); else scrollUp(1);
                return;
            }
            int next = findSelectable(focusIndex + (down ? 1 : -1), down);
            if (next != -1 && next != focusIndex) moveFocus(next, action);
            else if (down) scrollDown(1);
            else scrollUp(1);
        } else if (action == FIRE) {
            ItemBase item = itemAt(focusIndex);
            Command c = item == null ? null : item.defaultCommand;
            if (c != null && listener != null) listener.commandAction(c, this);
        }
    }

    public void keyRepeated(int keyCode) {
        try {
            // Only UP and DOWN repeat. Holding FIRE sends its command once.
            if (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN) keyPressed(keyCode);
        } catch (Exception e) {
        }
    }

    public void paint(Graphics g) {
        ItemBase[] c;
        int[] t, hs;
        synchronized (this) {
            refreshLayout();
            c = laid;
            t = tops;
            hs = heights;
        }
        int w = getWidth(), h = getHeight(), th = titleHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < c.length; i++) {
            int y = th + t[i] + scrollOffset;
            // Items with no height, or lying wholly under the title bar or below the screen, are
            // skipped.
            if (hs[i] <= 0 || y + hs[i] <= th || y >= h) continue;
            g.translate(0, y);
            int cy = Math.max(th - y, 0);
            // The clip starts below the title bar, so a partly scrolled item never paints over it.
            g.setClip(0, cy, w, Math.min(hs[i], h - y) - cy);
            c[i].paintItem(g, w, hs[i]);
            g.translate(0, -y);
        }
        g.setClip(0, 0, w, h);
        // The title bar is painted last, on top of the items.
        if (th > 0) {
            g.setColor(0xDDDDDD);
            g.fillRect(0, 0, w, th);
            g.setColor(0);
            g.setFont(Font.getDefaultFont());
            g.drawString(getTitle(), 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
