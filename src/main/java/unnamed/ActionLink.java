package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

/**
 * A text whose content is a link target (tag bd): drawn as text, and when selected it opens that
 * target through LinkHandler. No code reads its type, so it has one of its own (119).
 */
public class ActionLink extends TextNode {

    public ActionLink() {
        super(119);
    }

    public boolean dispatchKey(final SearchMIDlet midlet, final int key) {
        if (key < 0 || key >= 100 || this.text == null || this.text.trim().length() == 0) {
            return false;
        }
        return LinkHandler.getInstance().open(this.text.trim(), midlet);
    }
}
