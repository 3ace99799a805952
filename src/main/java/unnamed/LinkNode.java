package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Item;

/**
 * A link (type 104, tag v). Its target (attribute br) holds up to three targets separated by '|':
 * the primary one (action), secondKey and thirdKey. A target is an address (tel:, sms:, mailto:,
 * http, a C2A link, a phone number) or a bare action code, which then acts on the link's
 * fallback value or its shown text. In templates the target may name item fields in quotes;
 * targetParam keeps it as written so that each copy resolves it again.
 */
public class LinkNode extends TextNode {
    /** Fallback code: the code of the primary target as written, used when action is null. */
    public String code;
    public String secondKey;
    public String thirdKey;
    public String targetParam;
    public String fallbackParam;
    public String fallbackParamKey;
    public String extraParam;
    public String extraParamKey;
    public String selectUrl;
    public String sourceUrl;
    public int selectionColor;

    public LinkNode() {
        this(104);
    }

    public LinkNode(final int type) {
        super(type);
        // A link shows as a hyperlink by default.
        this.format = Item.HYPERLINK;
        this.selectionColor = -69;
    }

    /**
     * Sets the targets. The first call (from the parser) also keeps the template and the code of
     * its primary target; a null target keeps a template that names no item field.
     */
    public final void setTarget(String target) {
        // Only the first non-null target sets the template and the code; later calls, where a copy
        // resolves its item fields, leave them as they are.
        if (this.targetParam == null && target != null) {
            this.targetParam = target;
            final String primaryCode = CodeMapper.mapCode(part(target, 0));
            // The code is kept only when it is a number of 1 to 4 digits.
            if (primaryCode != null && isNumber(primaryCode)) {
                this.code = primaryCode;
            }
        }
        // A template that names item fields (it has a quote) is not reused, so a null target
        // leaves all three targets null.
        if (target == null && this.targetParam != null && this.targetParam.indexOf('\'') < 0) {
            target = this.targetParam;
        }
        // For example, "tel:123|3000" gives action tel:123, secondKey 3000 and thirdKey null.
        this.action = part(target, 0);
        this.secondKey = part(target, 1);
        this.thirdKey = part(target, 2);
    }

    public final void copyFrom(final LinkNode from) {
        super.copyFrom(from);
        this.action = from.action;
        this.code = from.code;
        this.secondKey = from.secondKey;
        this.thirdKey = from.thirdKey;
        this.targetParam = from.targetParam;
        this.fallbackParam = from.fallbackParam;
        this.fallbackParamKey = from.fallbackParamKey;
        this.extraParam = from.extraParam;
        this.extraParamKey = from.extraParamKey;
        this.selectUrl = from.selectUrl;
        this.sourceUrl = from.sourceUrl;
        this.selectionColor = from.selectionColor;
    }

    /**
     * Runs the link. A key below 0 does nothing; 0 to 99 (the select, call, info and map keys)
     * runs the primary target, or the fallback code; a key of 100 or more is an action code
     * (ResultScreen.codeOf) and runs the target that maps to it. As in DetailedResultView.mapCommand,
     * the fallback code of a link with empty text takes no key. Returns true when a platform
     * request was made.
     */
    public boolean dispatchKey(final SearchMIDlet midlet, final int key) {
        // A link with active 0 takes no key.
        if (key < 0 || this.active == 0) {
            return false;
        }
        // The code is dropped only for empty text; null text keeps it.
        final String code = "".equals(this.text) ? null : this.code;
        String target = null;
        if (key < 100) {
            target = (this.action != null) ? this.action : code;
        } else {
            // The result screens give the call command to view links too (3000, 5000).
            final String[] wanted = (key == 257) ? new String[] { "257", "3000", "5000" } : new String[] { String.valueOf(key) };
            final String[] keys = { this.action, this.secondKey, this.thirdKey, code };
            // Wanted codes are tried in order before targets, so for key 257 a call target wins
            // over a view target even when it comes later in the link.
            for (int w = 0; w < wanted.length && target == null; ++w) {
                for (int i = 0; i < keys.length && target == null; ++i) {
                    if (wanted[w].equals(CodeMapper.mapCode(keys[i]))) {
                        target = keys[i];
                    }
                }
            }
        }
        if (target == null) {
            return false;
        }
        // A bare number of up to 4 digits is an action code. It acts on the fallback value, or on
        // the shown text when there is none; any other target is opened as an address.
        if (isNumber(target.trim())) {
            final String argument = (this.fallbackParam != null) ? this.fallbackParam : this.shownText();
            return LinkHandler.getInstance().execute(target.trim(), argument, midlet);
        }
        return LinkHandler.getInstance().open(target, midlet);
    }

    protected int defaultColor() {
        return 0x0000CC;
    }

    /** The n-th '|'-separated part, trimmed; null when absent or empty. */
    private static String part(final String s, final int n) {
        if (s == null) {
            return null;
        }
        int start = 0;
        for (int i = 0; i < n; ++i) {
            // indexOf gives -1 when there are fewer than n separators, which makes start 0.
            start = s.indexOf('|', start) + 1;
            if (start == 0) {
                return null;
            }
        }
        int end = s.indexOf('|', start);
        if (end < 0) {
            end = s.length();
        }
        final String piece = s.substring(start, end).trim();
        // An empty piece counts as absent: part 1 of "a||b" is null.
        return (piece.length() == 0) ? null : piece;
    }

    private static boolean isNumber(final String s) {
        // Only 1 to 4 plain digits count: 5000 does, while 10000 and -1 do not.
        if (s.length() == 0 || s.length() > 4) {
            return false;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
