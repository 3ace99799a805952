package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * Base of the result list (SearchResultsCanvas, type 2) and the detail view (DetailedResultView,
 * type 1): the results shown, the paging state, the result templates of the active service, the
 * focus grid over the cells, the per-result commands and the image session.
 */
public abstract class ResultScreen extends BaseListScreen implements CommandListener {
    // Labels are string-table ids.
    public static final Command SELECT = new Command(label(165), Command.ITEM, 1);
    /**
     * codeOf matches commands by identity, so SELECT, selectCommand and openCommand each need
     * their own entry there even though they share a label.
     */
    public static final Command selectCommand = new Command(label(165), Command.ITEM, 1);
    public static final Command openCommand = new Command(label(165), Command.ITEM, 1);
    public static final Command okCommand = new Command(label(158), Command.ITEM, 2);
    public static final Command backCommand = new Command(label(156), Command.ITEM, 3);
    public static final Command viewCommand = new Command(label(113), Command.ITEM, 3);
    public static final Command deleteCommand = new Command(label(112), Command.ITEM, 2);
    public static final Command dialCommand = new Command(label(117), Command.ITEM, 2);
    public static final Command sendCommand = new Command(label(110), Command.ITEM, 2);
    public static final Command SEND_MESSAGE = new Command(label(161), Command.ITEM, 4);
    public static final Command SHARE = new Command(label(162), Command.ITEM, 4);
    public static final Command FORWARD = new Command(label(163), Command.ITEM, 4);
    public static final Command cancelCommand = new Command(label(159), Command.ITEM, 4);
    public static final Command linkCommand = new Command(label(164), Command.ITEM, 4);
    public static final Command smsCommand = new Command(label(166), Command.ITEM, 4);
    public static final Command NEXT_PAGE = new Command(label(150), Command.SCREEN, 5);
    public static final Command PREV_PAGE = new Command(label(151), Command.SCREEN, 5);
    public static final Command NEXT_ITEM = new Command(label(152), Command.SCREEN, 5);
    public static final Command PREV_ITEM = new Command(label(153), Command.SCREEN, 5);
    public static final Command previousCommand = new Command(label(154), Command.SCREEN, 5);
    public static final Command nextCommand = new Command(label(155), Command.SCREEN, 5);
    public static final Command STOP = new Command(label(157), Command.STOP, 1);
    public static final Command exitCommand = new Command(label(156), Command.BACK, 1);
    public static final Command MENU = new Command(label(160), Command.HELP, 9);

    /** Commands and the action codes (CodeMapper codes) they hand to Element.dispatchKey. */
    private static final Command[] CODED = { dialCommand, sendCommand, deleteCommand, backCommand,
            okCommand, viewCommand, SEND_MESSAGE, SHARE, FORWARD, SELECT, selectCommand, openCommand };
    /**
     * Parallel to CODED: entry i is the code of CODED[i], so both arrays must keep the same length
     * and order. The three select commands map to 0.
     */
    private static final int[] CODES = { 257, 769, 513, 1281, 1282, 5100, 5200, 5300, 5400, 0, 0, 0 };
    /** Commands that come and go with the focused item. */
    private static final Command[] ITEM_COMMANDS = { SELECT, selectCommand, openCommand, okCommand,
            backCommand, viewCommand, deleteCommand, dialCommand, sendCommand, SEND_MESSAGE, SHARE,
            FORWARD, cancelCommand, linkCommand, smsCommand, NEXT_PAGE, NEXT_ITEM };

    /** Commands of the result on show, shared by both screens. */
    public static Vector currentCommands = new Vector();
    /** True while a saved result list is being shown again. */
    public static boolean rebuilding;
    /** True once a result screen has been shown and the menu updated. */
    public static boolean initialized;

    public Vector items = new Vector();
    public ScreenNavigator pager = new ScreenNavigator();
    public Element template;
    public Category context;
    public SearchMIDlet navigator;
    public SessionManager loader;
    public NodeMatcher resolver;
    /** The list screen this one belongs to (a detail view opened from a list), or this. */
    public ResultScreen owner;
    /** The detail view opened from this list, while it is open. */
    public ResultScreen pending;
    public ResultItem currentItem;
    public String currentKey = "";
    public String defaultType;
    public int selectedIndex;
    public boolean loaded;
    public boolean active;
    /** Build mode of NodeMatcher, the same value as getType(). */
    public int buildMode;
    /** The list items built for the results. */
    public Vector formItems = new Vector();
    /** Commands added through toggleCommand. */
    public Vector commandList = new Vector();
    private boolean busy;

    public ResultScreen(SearchMIDlet midlet, int mode, SearchMIDlet navigator, SessionManager session) {
        super(null);
        this.navigator = navigator;
        this.buildMode = mode;
        this.context = midlet == null ? null : midlet.getActivePlugin();
        // Detail views (mode 1) take the active service's entry template and lists take its group
        // template. With no service or no template the screen gets an empty Element(101) and
        // default type "ds".
        ImageNode tpl = context == null ? null : (mode == 1 ? context.entryList : context.groupList);
        this.template = tpl == null ? new Element(101) : tpl;
        this.defaultType = (tpl == null || tpl.defaultType == null) ? "ds" : tpl.defaultType;
        this.loader = session != null ? session : new SessionManager();
        // A session that already belongs to a list makes this a detail view of that list, and the
        // list records this screen as its pending view.
        if (session != null && session.owner != null) {
            owner = session.owner;
            owner.pending = this;
        }
        this.resolver = new NodeMatcher(context);
        resolver.setSession(loader);
        // The detail view gets a BACK command, and the list gets STOP instead.
        addCommand(mode == 1 ? exitCommand : STOP);
        addCommand(MENU);
        setCommandListener(this);
    }

    private static String label(int id) {
        return Resources.getInstance().getString(id, null);
    }

    public abstract ResultItem nextResult();

    public abstract ResultItem previousResult();

    public abstract void showItem(ResultItem item);

    public abstract void showResults(boolean paged, boolean init);

    public abstract void addCommands(ItemBase item);

    public abstract void saveState();

    public abstract void restoreState();

    public abstract int getType();

    /** Adds the item above the paging headers and lets the subclass register the commands of its result. */
    public void addItem(ItemBase item) {
        int at = itemCount();
        // Paging headers stay at the end, so the insertion point moves back over trailing
        // HeaderLabel cells. With cells result, result, header, header the item goes in at index
        // 2.
        while (at > 0 && cells[at - 1] instanceof HeaderLabel) {
            at--;
        }
        insertItem(at, item, false);
        addCommands(item);
    }

    /** Links an item built for this screen back to it. */
    public void attachItem(Item item) {
        if (item instanceof ItemBase) ((ItemBase) item).screen = this;
    }

    /** Adds the header at the end; a header of the same link added before is dropped, so it follows the results. */
    public void addHeader(HeaderLabel header) {
        // Walks backward so that removing cell i does not shift the cells still to be checked.
        for (int i = itemCount() - 1; i >= 0; --i) {
            if (cells[i] instanceof HeaderLabel && cells[i].node == header.node) {
                // The focus follows the cells. A removed focused header takes the focus with it
                // (-1), and a focus after it moves down one so it stays on the same cell.
                if (focusIndex == i) {
                    cells[i].unfocus();
                    focusIndex = -1;
                } else if (focusIndex > i) {
                    focusIndex--;
                }
                ItemBase[] n = new ItemBase[cells.length - 1];
                System.arraycopy(cells, 0, n, 0, i);
                System.arraycopy(cells, i + 1, n, i, n.length - i);
                cells = n;
            }
        }
        insertItem(itemCount(), header, false);
    }

    /** Replaces the cell at the index, moving the focus onto the new item when it was there. */
    public void swapItem(int index, ItemBase item, boolean refresh) {
        // Does nothing when there is no item or no cell at the index.
        if (item == null || itemAt(index) == null) return;
        boolean focused = index == focusIndex;
        // Replacing a cell with itself leaves its focus state untouched.
        if (focused && cells[index] != item) cells[index].unfocus();
        cells[index] = item;
        item.list = this;
        if (focused && item.isFocusable()) item.focus(0);
        // The new cell cannot take focus, so the focus moves to the first focusable cell instead.
        if (focused && !item.isFocusable()) {
            focusIndex = -1;
            resetFocus(false);
        }
        if (refresh) refresh();
    }

    /** Clears the cells and the list items built for them; the results stay. */
    public void resetItems() {
        clearItems();
        formItems.removeAllElements();
        busy = false;
    }

    /** Focuses the first focusable cell when the focus is not on one, and updates the focus state. */
    public void resetFocus(boolean refresh) {
        // True when the focused cell is not focusable itself (the search from it lands elsewhere)
        // or when nothing is focused.
        if (findSelectable(focusIndex, true) != focusIndex || focusIndex < 0) {
            int first = findSelectable(0, true);
            if (first != -1) {
                // With focusIndex -1 there is no cell to unfocus.
                if (itemAt(focusIndex) != null) cells[focusIndex].unfocus();
                focusIndex = first;
                cells[first].focus(0);
            }
        }
        updateFocus();
        if (refresh) repaintItems();
    }

    /** Moves the focus to the cell (or the nearest focusable one) and makes it current. */
    public void selectIndex(int index, boolean refresh) {
        // Searches first in the direction of travel from the old focus, then the other way. With
        // no focusable cell in either direction nothing changes.
        int i = findSelectable(index, index >= focusIndex);
        if (i == -1) i = findSelectable(index, index < focusIndex);
        if (i == -1) return;
        if (i != focusIndex) {
            if (itemAt(focusIndex) != null) cells[focusIndex].unfocus();
            focusIndex = i;
            cells[i].focus(0);
        }
        updateFocus();
        if (refresh) repaintItems();
    }

    /** Makes the result current and focuses its first cell. */
    public void selectItem(ResultItem item) {
        currentItem = item;
        ItemHelper.prepare(item);
        for (int i = 0; i < itemCount(); i++) {
            // The cell is found by the identity of its result, and only the first such cell is
            // focused.
            if (itemAt(i) instanceof ListItem && ((ListItem) itemAt(i)).result == item) {
                if (i != focusIndex) {
                    if (itemAt(focusIndex) != null) cells[focusIndex].unfocus();
                    focusIndex = i;
                    cells[i].focus(0);
                    ensureVisible();
                }
                return;
            }
        }
    }

    /** The focused result becomes the current one and the commands follow the focused item. */
    public void updateFocus() {
        ItemBase item = itemAt(focusIndex);
        if (item instanceof ListItem && ((ListItem) item).result != null) {
            currentItem = ((ListItem) item).result;
            ItemHelper.prepare(currentItem);
        }
        refreshCommands();
        ensureVisible();
    }

    /**
     * Shows the commands of the focused item (its default command included) and drops those of
     * the item focused before; currentCommands lists them.
     */
    public void refreshCommands() {
        ItemBase item = itemAt(focusIndex);
        currentCommands.removeAllElements();
        for (int i = 0; i < ITEM_COMMANDS.length; i++) {
            Command c = ITEM_COMMANDS[i];
            // The item's default command shows even when the item does not list it.
            boolean on = item != null && (item.indexOfCommand(c) > -1 || c == item.defaultCommand);
            if (on) currentCommands.addElement(c);
            // Every item command is switched, so the commands of the previously focused item go
            // away.
            toggleCommand(c, on);
        }
    }

    /** Adds the command to the screen or removes one added here before. */
    public void toggleCommand(Command command, boolean on) {
        if (on) {
            addCommand(command);
            // Only commands recorded here are removed later, so commands the screen added directly
            // stay.
            if (!commandList.contains(command)) commandList.addElement(command);
        } else if (commandList.contains(command)) {
            removeCommand(command);
            commandList.removeElement(command);
        }
    }

    /**
     * The action code a command hands to Element.dispatchKey: the link code that gave the command,
     * 0 (run the primary target) for the select commands, -1 for any other command.
     */
    public static int codeOf(Command command) {
        for (int i = 0; i < CODED.length; i++) {
            if (CODED[i] == command) return CODES[i];
        }
        return -1;
    }

    /** Index just past the last visible cell. */
    public int visibleCount() {
        // Hidden cells after the last visible one do not count, but hidden cells before it do.
        for (int i = itemCount() - 1; i >= 0; i--) {
            if (itemAt(i) != null && itemAt(i).visible) return i + 1;
        }
        return 0;
    }

    /**
     * The cells form lines: each cell is a line of its own, except pager cells, which share lines
     * of their span. rowOf is the position of the cell in its line.
     */
    public int rowOf(int index) {
        int start = runStart(index);
        // Cells outside a pager run are at position 0. Example: with cells 0 and 1 plain and cells
        // 2 to 5 pager cells of span 2, the positions are 0, 0, 0, 1, 0, 1.
        return start < 0 ? 0 : (index - start) % spanAt(start);
    }

    /** The line of the cell, counted from 0 at the first cell. */
    public int colOf(int index) {
        int line = 0;
        for (int i = 1; i <= index && i < itemCount(); i++) {
            if (rowOf(i) == 0) line++;
        }
        return line;
    }

    private int runStart(int index) {
        if (!(itemAt(index) instanceof PagerItem)) return -1;
        while (itemAt(index - 1) instanceof PagerItem) index--;
        return index;
    }

    private int spanAt(int index) {
        int span = ((PagerItem) itemAt(index)).span;
        // A span of 0 or less counts as 1, which keeps the modulo in rowOf defined.
        return span > 0 ? span : 1;
    }

    /**
     * The focusable cell going forward or backward from the index on the given line: on the
     * cell's own line the next one in that direction; on another line (or the first line past it
     * holding a focusable cell) the one at the same position, else the first found. -1 when none.
     */
    public int findNeighbor(int index, int line, boolean forward) {
        // row is the position within the line, and ownLine is the line of the starting cell.
        int d = forward ? 1 : -1, row = rowOf(index), ownLine = colOf(index), best = -1;
        for (int i = index + d; i >= 0 && i < itemCount(); i += d) {
            int cellLine = colOf(i);
            if (line == ownLine) {
                // On its own line the search stops at the end of the line.
                if (cellLine != ownLine) break;
                if (canFocus(i)) return i;
            } else if (forward ? cellLine >= line : cellLine <= line) {
                // Once a focusable cell is held, reaching a further line ends the search with that
                // cell.
                if (best != -1 && colOf(best) != cellLine) break;
                if (!canFocus(i)) continue;
                if (best == -1) best = i;
                // A cell at the same position wins over the first focusable one found.
                if (rowOf(i) == row) return i;
            }
        }
        return best;
    }

    /**
     * 1-based number of the focused result (true) or of the last result held (false); -1 when
     * there is none.
     */
    public int getPosition(boolean current) {
        ResultItem r;
        if (current) {
            ItemBase item = itemAt(focusIndex);
            // A focused cell without a result falls back to the current result.
            r = item instanceof ListItem && ((ListItem) item).result != null ? ((ListItem) item).result : currentItem;
        } else {
            r = items.size() > 0 ? (ResultItem) items.lastElement() : null;
        }
        return r == null ? -1 : r.number;
    }

    /**
     * Finds the template for an item type: the template node itself, or the first container below
     * it, whose key matches the type and which has children to copy. Null when none matches.
     */
    public Element findTemplate(String key, Element tpl) {
        if (tpl == null || key == null) return null;
        // A node matches only when it has children to copy. A matching empty node sends the search
        // on to its children.
        if (NodeMatcher.matchesTokens(key, tpl.key) && tpl.getChildCount() > 0) return tpl;
        for (int i = 0; i < tpl.getChildCount(); i++) {
            Element child = tpl.getChild(i);
            // Nodes of types 108 and 115, and everything below them, are skipped.
            if (child.type == 108 || child.type == 115) continue;
            Element found = findTemplate(key, child);
            if (found != null) return found;
        }
        return null;
    }

    /** Copies the template's nodes for its type under root, filled from the result's fields, loading images. */
    public void applyTemplate(Element style, Element root, Hashtable fields) {
        // The session is set again so that the copy loads images through the current loader.
        resolver.setSession(loader);
        resolver.copyMatching(style, root, fields, style.key, true);
    }

    public String getPluginUid() {
        return context == null ? null : String.valueOf(context.uid);
    }

    /** Steps to the next (Canvas.RIGHT) or previous (Canvas.LEFT) result and shows it here. */
    public void navigate(int action) {
        // A detail view steps through the results of the list it was opened from.
        ResultScreen list = owner != null ? owner : this;
        ResultItem next = action == RIGHT ? list.nextResult() : list.previousResult();
        if (next == null) {
            // Past the last result, a further page is fetched only when the total is known, the
            // results read fall short of it and the list has finished loading. The list stays busy
            // until finishLoad. Stepping back before the first result does nothing.
            if (action == RIGHT && pager != null && !pager.isPaged() && list.loaded) {
                list.beginAction();
                navigator.showPage(false);
            }
            return;
        }
        // The old cells go before the next result is shown in their place.
        resetItems();
        currentItem = next;
        navigator.setCurrentItem(next);
        showItem(next);
        refresh();
    }

    /** Puts the result at the index of items back under the focus and ends the action begun. */
    public void openResult(boolean refresh, int index) {
        // Clears the busy mark set by beginAction. An index outside items only repaints.
        busy = false;
        if (index >= 0 && index < items.size()) selectItem((ResultItem) items.elementAt(index));
        if (refresh) repaintItems();
        else repaint();
    }

    /** Marks the screen busy (shown in the title bar) until finishLoad. */
    public void beginAction() {
        busy = true;
        repaint();
    }

    public void finishLoad() {
        busy = false;
        repaint();
    }

    /** Ends the action the list began when a detail view opened from it closes. */
    public void stop() {
        // The list no longer points at the closed detail view.
        pending = null;
        finishLoad();
    }

    /** Drops the images of the shown results so their memory can be reclaimed. */
    public void releaseImages() {
        for (int i = 0; i < itemCount(); i++) {
            if (itemAt(i) != null) dropImages(itemAt(i).node);
        }
        for (int i = 0; i < formItems.size(); i++) {
            dropImages(((ItemBase) formItems.elementAt(i)).node);
        }
        // This is only a hint to the VM; the images can be collected only if nothing else still
        // holds them.
        System.gc();
    }

    private static void dropImages(Element node) {
        if (node == null) return;
        if (node instanceof ImageNode) node.image = null;
        for (int i = node.getChildCount() - 1; i >= 0; i--) dropImages(node.getChild(i));
    }

    /** Lays the cells out again and repaints them. */
    public void refresh() {
        refreshLayout();
        repaintItems();
    }

    public void repaintItems() {
        repaint();
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The busy mark is a square inset 3 pixels into the title bar's top-right corner. Example:
        // a title height of 24 gives an 18-pixel square at x = width - 21, y = 3. Without a title
        // bar nothing is drawn.
        if (busy && titleHeight() > 0) {
            int s = titleHeight() - 6;
            g.setColor(0xCC3300);
            g.fillRect(getWidth() - s - 3, 3, s, s);
        }
    }
}
