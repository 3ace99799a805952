package unnamed;

/**
 * A text node (type 103) from the c, t and u tags: a heading or a line of result text.
 */
public class ItemGroup extends TextNode {
    /** Extra pixels between the lines of the text. */
    public int gap;

    public ItemGroup() {
        super(103);
        // By default there is one pixel between lines.
        this.gap = 1;
    }

    public final void copyFrom(final ItemGroup from) {
        super.copyFrom(from);
        this.gap = from.gap;
    }

    public final void setTitle(final String title) {
        // The title is stored as the node's caption.
        this.caption = title;
    }

    /** Sets the Graphics anchor of the lines, for example Graphics.HCENTER. */
    public final void setAlign(final int anchor) {
        this.anchor = anchor;
    }

    protected final int lineGap() {
        return this.gap;
    }
}
