package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

/**
 * A navigation button (type 112, tag A): kind 101 back, 102 search, 103 follow-up. text is its
 * label (bv); a follow-up button opens its address (attribute k, held in key) or its url.
 */
public class NavigationItem extends Element {
    public int kind;

    public NavigationItem(final int kind, final String text) {
        super(112);
        this.kind = kind;
        this.text = text;
    }

    /** Opens the follow-up address through LinkHandler; true when a request was made. */
    public final boolean open(final SearchMIDlet midlet) {
        String target = this.key;
        // A key of "ds" counts as no key, and the url is used.
        if (target == null || target.equals("ds")) {
            target = this.url;
        }
        if (target == null) {
            return false;
        }
        // A target that CodeMapper leaves unchanged goes through execute with "3000"; a mapped one
        // is opened as it stands.
        if (CodeMapper.mapCode(target).equals(target)) {
            return LinkHandler.getInstance().execute("3000", target, midlet);
        }
        return LinkHandler.getInstance().open(target, midlet);
    }
}
