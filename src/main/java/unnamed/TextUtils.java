package unnamed;

/**
 * Named constants of the configuration language, and markup removal for titles.
 */
public final class TextUtils {

    /** Constant names and their values: SYSTEM_LOCAL_LOCAL is the layout type of local results. */
    private static final String[][] CONSTANTS = { { "SYSTEM_LOCAL_LOCAL", "local" } };

    /**
     * "&amp;" comes last, so "&amp;lt;" becomes "&lt;" and is decoded only once.
     */
    private static final String[][] ENTITIES = {
        { "&lt;", "<" }, { "&gt;", ">" }, { "&quot;", "\"" }, { "&apos;", "'" }, { "&#39;", "'" },
        { "&nbsp;", " " }, { "&amp;", "&" } };

    private TextUtils() {
    }

    /** The value of a named constant, or null when the name is none. */
    public static String lookup(String name) {
        // Exact, case-sensitive match; a null name gives null.
        for (int i = 0; i < CONSTANTS.length; i++) {
            if (CONSTANTS[i][0].equals(name)) {
                return CONSTANTS[i][1];
            }
        }

        return null;
    }

    /** The value of a named constant, or the name itself when it is none. */
    public static String resolveConstant(String name) {
        String value = lookup(name);
        return value != null ? value : name;
    }

    /** The text without its tags ("<b>a</b> &amp; b" gives "a & b"). */
    public static String stripMarkup(String text) {
        if (text == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        boolean inTag = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // A '<' always opens a tag, so text after an unclosed '<' is dropped. A '>' outside a
            // tag is kept.
            if (c == '<') {
                inTag = true;
            } else if (c == '>' && inTag) {
                inTag = false;
            } else if (!inTag) {
                sb.append(c);
            }
        }

        String result = sb.toString();

        for (int i = 0; i < ENTITIES.length; i++) {
            int at = 0;

            while ((at = result.indexOf(ENTITIES[i][0], at)) >= 0) {
                result = result.substring(0, at) + ENTITIES[i][1] + result.substring(at + ENTITIES[i][0].length());
                // Resumes after the inserted text, so an inserted "&" is not scanned again.
                at += ENTITIES[i][1].length();
            }
        }

        return result;
    }
}
