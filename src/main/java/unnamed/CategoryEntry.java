package unnamed;

import javax.microedition.lcdui.ChoiceGroup;

/**
 * A choice list (type 106, tag bh) whose children are Banner entries. style: 1 exclusive, 2 popup,
 * 3 multiple, 4 exclusive whose value names the category. name is the URL parameter (keyword),
 * source the list's title (bv). Once SearchForm has made its ChoiceGroup, the selection is read
 * from it.
 */
public class CategoryEntry extends Element {
    public int style;
    public boolean wrapText;
    public int selectedIndex;
    public String name;
    public String source;
    public ChoiceGroup choiceGroup;

    public CategoryEntry() {
        super(106);
        // Defaults to an exclusive list, with an empty keyword rather than null.
        this.style = 1;
        this.name = "";
    }

    public final String getLabel() {
        return (this.label != null && this.label.length() > 0) ? this.label : this.source;
    }

    /** Index of the selected entry. */
    private int getSelectedIndex() {
        // The ChoiceGroup is only read while it has one entry per child; otherwise the stored
        // index stands.
        if (this.choiceGroup != null && this.choiceGroup.size() == this.getChildCount()) {
            final int chosen = this.choiceGroup.getSelectedIndex();
            // A ChoiceGroup returns -1 when nothing is selected or when it is multiple, so the
            // last known index is kept.
            if (chosen >= 0) {
                this.selectedIndex = chosen;
            }
        }
        return this.selectedIndex;
    }

    /** Value of entry i, else its name; null when out of range. */
    public final String getItem(final int i) {
        if (i < 0 || i >= this.getChildCount()) {
            return null;
        }
        final Banner entry = (Banner) this.getChild(i);
        // An entry without a value uses its name.
        return (entry.value != null) ? entry.value : entry.getName();
    }

    public final String getValue() {
        return this.getItem(this.getSelectedIndex());
    }

    /** The flags of the entries, selected or not. */
    public final boolean[] getSelections() {
        final boolean[] flags = new boolean[this.getChildCount()];
        if (this.choiceGroup != null && this.choiceGroup.size() == flags.length) {
            this.choiceGroup.getSelectedFlags(flags);
        } else if (this.selectedIndex >= 0 && this.selectedIndex < flags.length) {
            flags[this.selectedIndex] = true;
        }
        return flags;
    }

    /** The category that the selected entry names (style 4). */
    public final String getCategory() {
        return this.getValue();
    }
}
