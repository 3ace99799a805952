package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.xmlpull.v1.XmlPullParser;

/**
 * Attribute and value helpers of the configuration reader (SearchConfigParser).
 */
public final class CategoryCatalog {

    /** Sections skipped whole while another tag is looked for (see SearchConfigParser.findElement). */
    public static final String[] skippedTags = { "G", "E", "N", "F" };

    private CategoryCatalog() {
    }

    /** All attributes of the current start tag, by name. */
    public static Hashtable readAttributes(Position reader) {
        Hashtable attributes = new Hashtable();

        for (int i = 0; i < reader.attributeCount; i++) {
            attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
        }

        return attributes;
    }

    /** A colour as hexadecimal RRGGBB, with or without "#" or "0x"; -1 when it is not one. */
    public static int parseColor(String value) {
        if (value == null) {
            return -1;
        }

        value = value.trim();

        if (value.startsWith("#")) {
            value = value.substring(1);
        } else if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }

        // Only one prefix is stripped, after trimming: " #FF8800" gives 0xFF8800.
        return SearchConfigParser.parseRadix(value, 16);
    }

    /** Font style bits from the words bold, italic and underline in the value ("bold,underline"). */
    public static int parseFontStyle(String value) {
        int style = Font.STYLE_PLAIN;

        // null gives -1 rather than plain, so a missing value can be told apart from a plain
        // style.
        if (value == null) {
            return -1;
        }

        value = value.toLowerCase();

        // Words are found as substrings in any case, so "Bold,Underline" gives STYLE_BOLD |
        // STYLE_UNDERLINED, which is 1 | 4 = 5.
        if (value.indexOf("bold") >= 0) {
            style |= Font.STYLE_BOLD;
        }

        if (value.indexOf("italic") >= 0) {
            style |= Font.STYLE_ITALIC;
        }

        if (parseUnderline(value)) {
            style |= Font.STYLE_UNDERLINED;
        }

        return style;
    }

    /** Font size from small, medium or large; -1 for anything else. */
    public static int parseFontSize(String value) {
        // Matching is exact and case-sensitive, so "Small" gives -1. SIZE_MEDIUM is 0, which is
        // why -1 and not 0 marks an unknown size.
        if ("small".equals(value)) {
            return Font.SIZE_SMALL;
        } else if ("medium".equals(value)) {
            return Font.SIZE_MEDIUM;
        } else if ("large".equals(value)) {
            return Font.SIZE_LARGE;
        }

        return -1;
    }

    public static boolean parseUnderline(String value) {
        return value != null && value.toLowerCase().indexOf("underline") >= 0;
    }

    public static boolean parseHighlight(String value) {
        return value != null && value.toLowerCase().indexOf("highlight") >= 0;
    }

    /**
     * Sets the node's alignment: bm left 0, right 1, center 2; va top 0, bottom 1, center 2.
     * Unknown or missing values keep the current alignment. mq (marquee) is kept by no node.
     */
    public static void applyAlignment(String bm, String va, String mq, Element node) {
        // The same "center" gives 2 on both axes; only the other two words differ between bm and
        // va.
        int halign = align(bm, "left", "right");

        if (halign != -1) {
            node.halign = halign;
        }

        int valign = align(va, "top", "bottom");

        if (valign != -1) {
            node.valign = valign;
        }
    }

    private static int align(String value, String first, String second) {
        if (first.equals(value)) {
            return 0;
        } else if (second.equals(value)) {
            return 1;
        } else if ("center".equals(value)) {
            return 2;
        }

        return -1;
    }

    /**
     * Loads a remote text that the category refers to (the base URL followed by the path) into
     * the response cache, where it is later found under that address.
     */
    public static void registerUrl(String path, Category category) {
        if (path != null && path.length() > 0) {
            // The returned text is not used here; the call is made for the cache entry it leaves.
            Resources.getInstance().get(path, category.baseUrl);
        }
    }

    /**
     * Reads an origin entry: a named text (attribute k) given inline or as a remote path
     * (attribute o), kept in the response cache under the base URL followed by the name, where
     * result templates look names up.
     */
    public static void readOrigin(String tag, Position reader, String baseUrl) throws SearchException,
            java.io.IOException {
        // Throws unless the reader is at a start tag of this name.
        reader.require(XmlPullParser.START_TAG, null, tag);

        String name = reader.getAttributeValue(null, "k");
        String remote = reader.getAttributeValue(null, "o");
        // With o, nextText is not called, so the reader stays on the start tag; inline text moves
        // it to the end tag.
        String text = remote != null ? Resources.getInstance().get(remote, baseUrl) : reader.nextText();

        if (name != null && text != null) {
            // Stored under the base URL followed by the name: base "b/" and name "t" give the key
            // "b/t".
            Resources.getInstance().put(baseUrl + name, text);
        }
    }

    /** Sets the node's image from attribute i, named as the plugin resolves it, under the base URL. */
    public static void loadImage(ImageNode node, Position reader, String baseUrl, SearchPlugin plugin) {
        String name = reader.getAttributeValue(null, "i");

        if (name == null) {
            return;
        }

        if (plugin != null) {
            // The plugin may rewrite the name before it is loaded.
            name = plugin.resolveUrl(name);
        }

        node.image = AppContext.getInstance().loadImage(baseUrl, name);
    }

    /** Adds "{keyword}" to the parameter list once; a null keyword adds nothing. */
    public static void addKeyword(String keyword, Vector list) {
        if (keyword != null) {
            // Keyword "q" becomes "{q}".
            String param = "{" + keyword + "}";

            if (!list.contains(param)) {
                list.addElement(param);
            }
        }
    }
}
