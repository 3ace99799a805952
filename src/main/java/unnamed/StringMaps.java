package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * String helpers: placeholder replacement, removal, splitting and key/value parsing.
 */
public final class StringMaps {

    /**
     * Replaces param in src by value (null counts as ""): every occurrence when all is true, else
     * the first. A null src gives null.
     */
    public static String replaceParam(String src, String param, String value, boolean all) {
        // An empty param returns src as it is; indexOf("") would match at the same place forever.
        if (src == null || param == null || param.length() == 0) {
            return src;
        }
        if (value == null) {
            value = "";
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = src.indexOf(param, from)) >= 0) {
            sb.append(src.substring(from, at)).append(value);
            // Searching resumes after the match, so a value holding param is not replaced again:
            // ("a", "a", "aa", true) gives "aa".
            from = at + param.length();
            if (!all) {
                break;
            }
        }
        return sb.append(src.substring(from)).toString();
    }

    /** Removes part from src: every occurrence when all is true, else the first. */
    public static String remove(String src, String part, boolean all) {
        return replaceParam(src, part, "", all);
    }

    /** Collapses each run of c in s to a single c and strips c from both ends. */
    public static String replaceChar(String s, char c) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // c is kept only right after a non-c character, which drops leading c and runs:
            // "--a--b-" gives "a-b" after the trim below.
            if (ch != c || (sb.length() > 0 && sb.charAt(sb.length() - 1) != c)) {
                sb.append(ch);
            }
        }
        // At most one trailing c can be left, so one cut is enough.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == c) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /** The parts of s between the separators c, empty parts included ("a''b" gives a, "", b). */
    public static String[] split(String s, char c) {
        return tokenize(s, c, false);
    }

    /** The parts of s between the separators c; with skipEmpty, empty parts are left out. */
    public static String[] tokenize(String s, char c, boolean skipEmpty) {
        Vector parts = new Vector();
        if (s != null) {
            int from = 0;
            int at;
            do {
                at = s.indexOf(c, from);
                // An empty s gives one empty part unless skipEmpty; a null s gives an empty array.
                String part = at < 0 ? s.substring(from) : s.substring(from, at);
                if (!skipEmpty || part.length() > 0) {
                    parts.addElement(part);
                }
                from = at + 1;
            } while (at >= 0);
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Parses "k1:v1,k2:v2" style text (with the given pair and key/value separators) into a
     * table; a pair without the key/value separator is left out.
     */
    public static Hashtable parse(String s, String pairSep, String kvSep) {
        Hashtable table = new Hashtable();
        if (s == null) {
            return table;
        }
        int from = 0;
        // Stops once from passes the end. A trailing separator adds an empty pair, which is
        // skipped for lacking kvSep.
        while (from <= s.length()) {
            int end = s.indexOf(pairSep, from);
            if (end < 0) {
                end = s.length();
            }
            String pair = s.substring(from, end);
            int kv = pair.indexOf(kvSep);
            if (kv >= 0) {
                // Split at the first kvSep, so "b:2:3" gives b = "2:3"; a repeated key keeps its
                // last value.
                table.put(pair.substring(0, kv).trim(), pair.substring(kv + kvSep.length()).trim());
            }
            from = end + pairSep.length();
        }
        return table;
    }
}
