package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the list items. It is a CustomItem, so a Form can hold it; a BaseListScreen (a Canvas)
 * holds it too and paints and focuses it itself through prefHeight, paintItem, focus and unfocus.
 */
public abstract class ItemBase extends CustomItem {
    /** Colour of the focus frame when the node names none. */
    public static final int FOCUS_COLOR = 0x0033CC;
    /** Inner margin in pixels. */
    public static final int PAD = 2;

    /** The view node the item shows. */
    public Element node;
    /** The result screen the item belongs to, if any. */
    public ResultScreen screen;
    /** The list screen painting the item; null inside a Form. */
    public BaseListScreen list;
    public Command defaultCommand;
    /**
     * An item that is not visible cannot take the focus.
     */
    public boolean visible = true;
    /** True when the item's action is hidden. */
    public boolean hidden;
    /** True between focus() and unfocus(). */
    public boolean focused;
    public String action;
    public String text;
    public int level;
    public int flags;
    /** The commands added to the item, in order. */
    public Vector commands = new Vector();

    protected ItemBase(String label, Element node) {
        super(label);
        this.node = node;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** Sets the depth of the item and of its node tree, then lays the item out again. */
    public void setLevel(int level) {
        this.level = level;
        if (node != null) {
            node.setLevel(level);
        }
        invalidate();
        refresh();
    }

    public void addCommand(Command c) {
        // The vector mirrors the CustomItem's commands, which the item does not expose. A command
        // added twice keeps its first position.
        super.addCommand(c);
        if (!commands.contains(c)) {
            commands.addElement(c);
        }
    }

    public void removeCommand(Command c) {
        super.removeCommand(c);
        commands.removeElement(c);
        // Removing the default command also clears the field.
        if (c == defaultCommand) {
            defaultCommand = null;
        }
    }

    public void setDefaultCommand(Command c) {
        // Passing null clears defaultCommand but leaves the earlier default command in the
        // commands vector.
        super.setDefaultCommand(c);
        defaultCommand = c;
        if (c != null && !commands.contains(c)) {
            commands.addElement(c);
        }
    }

    /** Position of the command among the item's commands, or -1. */
    public int indexOfCommand(Command c) {
        return commands.indexOf(c);
    }

    /** Gives the item the focus; direction is the game action that moved it (0 if none). */
    public void focus(int direction) {
        focused = true;
        invalidate();
        refresh();
    }

    public void unfocus() {
        focused = false;
        invalidate();
        refresh();
    }

    public boolean isFocusable() {
        return visible;
    }

    /** The height the item wants at the given width. */
    public int prefHeight(int width) {
        return getPrefContentHeight(width);
    }

    /** Paints the item at the graphics origin. */
    public void paintItem(Graphics g, int w, int h) {
        paint(g, w, h);
    }

    public void refresh() {
        // Inside a list screen, the item is painted by the list, so the list is repainted;
        // CustomItem.repaint works only inside a Form.
        if (list != null) {
            list.repaint();
        } else {
            repaint();
        }
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        // This always returns false: the item has no inner positions, so the next traversal moves
        // the focus on. focus() runs only on entry.
        if (!focused) {
            focus(dir);
        }
        return false;
    }

    protected void traverseOut() {
        unfocus();
    }

    protected int getMinContentWidth() {
        // The minimum size equals the preferred size; -1 means the other dimension is not fixed.
        return getPrefContentWidth(-1);
    }

    protected int getMinContentHeight() {
        return getPrefContentHeight(-1);
    }

    /** The width of the list holding the item, or the given fallback inside a Form. */
    protected int listWidth(int fallback) {
        return list != null ? list.getWidth() : fallback;
    }

    /** Draws the focus frame in the given colour, or FOCUS_COLOR when it is -69 (unset). */
    public static void drawFocus(Graphics g, int w, int h, int color) {
        // Two nested rectangles draw a frame 2 pixels thick inside w by h. For 100 by 20, the
        // frames run from 0,0 to 99,19 and from 1,1 to 98,18.
        g.setColor(color == -69 ? FOCUS_COLOR : color);
        g.drawRect(0, 0, w - 1, h - 1);
        g.drawRect(1, 1, w - 3, h - 3);
    }

    /** Draws the lines from y downwards at x and returns the y below the last one. */
    public static int drawLines(Graphics g, Vector lines, Font f, int x, int y, boolean underline) {
        g.setFont(f);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
            if (underline) {
                // The underline sits one pixel below the baseline and is as wide as the line's
                // text.
                g.drawLine(x, y + f.getBaselinePosition() + 1, x + f.stringWidth(line), y + f.getBaselinePosition() + 1);
            }
            // Each line advances y by a full font height. For example, 3 lines of a 14-pixel font
            // return y + 42.
            y += f.getHeight();
        }
        return y;
    }
}
