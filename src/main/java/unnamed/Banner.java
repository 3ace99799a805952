package unnamed;

import javax.microedition.lcdui.Font;

/**
 * An entry of a choice list (type 107, tag a9): label (k), value, font, image, and whether it is
 * the default selection (a2).
 */
public class Banner extends Element {
    public Font font;
    public boolean selected;
    public String value;

    public Banner() {
        // 107 is the element type of choice-list entries.
        super(107);
    }

    public final void setFont(final Font font) {
        this.font = font;
    }

    public final void setValue(final String value) {
        this.value = value;
    }

    /** The shown name: the label, else the value. */
    public final String getName() {
        // The value is shown when the label is null or empty.
        return (this.label != null && this.label.length() > 0) ? this.label : this.value;
    }
}
