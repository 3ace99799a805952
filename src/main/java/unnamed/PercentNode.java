package unnamed;

/**
 * A node shown as a PercentItem (type 116) of widthPercent by heightPercent of the form; its
 * entries are its children.
 */
public class PercentNode extends Element {
    public int widthPercent;
    public int heightPercent;

    public PercentNode() {
        super(116);
        // By default the node takes the whole form.
        this.widthPercent = 100;
        this.heightPercent = 100;
    }

    public final Element[] getEntries() {
        // A copy of the children in order; later changes to the node do not change it.
        final Element[] entries = new Element[this.getChildCount()];
        for (int i = 0; i < entries.length; ++i) {
            entries[i] = this.getChild(i);
        }
        return entries;
    }
}
