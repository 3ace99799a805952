package unnamed;

/**
 * The look of an opened search result (SearchResultNode): each part filled from the result's
 * fields by NodeMatcher, then opened by SearchMIDlet.openResult(ResultStyle).
 */
public class ResultStyle {
    public String title;
    public String subtitle;
    public String icon;
    public String border;
    public String font;
    public String margin;
    public String width;
    public String height;
    public String spacing;
    public String shadow;
    public String corner;
    public String gradient;
    public String text;
    public String value;
    /** 0 left, 1 right, 2 centre. */
    public int align;
    public int padding;

    /** left, right or center; anything else keeps left. */
    public final void setAlign(final String align) {
        // Matching is case-sensitive, so null or "Right" gives left.
        this.align = "right".equals(align) ? 1 : "center".equals(align) ? 2 : 0;
    }

    /** A number of pixels; anything else gives 0. */
    public final void setPadding(final String padding) {
        try {
            // Surrounding spaces are trimmed. A null or non-numeric text gives 0, while a negative
            // number is kept.
            this.padding = (padding != null) ? Integer.parseInt(padding.trim()) : 0;
        } catch (NumberFormatException e) {
            this.padding = 0;
        }
    }

    public final void setValue(final String value) {
        this.value = value;
    }
}
