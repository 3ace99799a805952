package unnamed;

/**
 * A search field (type 102, tag C). Its label (attribute keyword) is also its parameter name,
 * for example searchTerms; value is the field's text, and for itemType 1003 the base URL.
 */
public class SearchItem extends Element {
    /** 1001 browser, 1002 keyword (in-app search), 1003 vanilla (base URL). */
    public int itemType;
    public String name;
    public String value;

    public SearchItem() {
        // A new field is a keyword field with an empty parameter name until a label is set.
        super(102);
        this.itemType = 1002;
        this.name = "";
    }

    /** The label is the parameter name as well. */
    public final void setLabel(final String label) {
        super.setLabel(label);
        // A null label keeps the previous parameter name.
        if (label != null) {
            this.name = label;
        }
    }

    public final String getLabel() {
        return this.label;
    }
}
