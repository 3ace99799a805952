package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the engine plugins (com.nokia.mid.appl.search.plugins): reads one engine's answer into
 * a ResultList header and ResultItems, and fills the engine's URL placeholders. The subclass
 * parses; this class holds the shared reader, the per-item field bookkeeping (repeat counts,
 * wanted fields) and the common placeholders.
 */
public abstract class SearchPlugin {
    /** The XML reader over the current answer. */
    public Position parser;
    /** The list being filled by the current parse. */
    public ResultList results;
    /** The service configuration this plugin serves (set by SearchConfigParser). */
    public Category host;
    /** Title given to items the plugin makes up itself (the terms searched, unless set). */
    public String title;
    /** The search terms as encoded for the URL (set by ResultFetcher before expandUrl). */
    public String query;
    /** The search terms as typed. */
    public String rawQuery;
    /** Items per page wanted by the screen (set by ResultFetcher before items are read). */
    public int pageLength;
    /** Number of the page being fetched, first page 1 (0 before any fetch). */
    public int page;
    /** Index of the first result asked for, the search URL's {startIndex} (set with page). */
    public int startIndex;
    /** Search id the engine returned, if any. */
    public String searchId;
    /** Start tag of one result item in the answer. */
    public String itemTag;

    /** Repeat counts of the tags of the current item. */
    private final Hashtable tagCounts = new Hashtable();
    /** Field names the host wants kept; null until collected for the current search. */
    private Hashtable wanted;

    public SearchPlugin(String itemTag) {
        this.itemTag = itemTag;
        this.parser = new Position();
    }

    /** Reads the answer's header into list and leaves the reader before the first item. */
    public abstract boolean parseResultSetHeader(ResultList list, InputStream in)
        throws SearchException, IOException;

    /** Reads the next item, or null when the answer has no more. */
    public abstract ResultItem nextItem() throws SearchException, IOException;

    /** Copies the engine's own field names onto the common ones (title, url, abstract). */
    public abstract void copyItemFields(Hashtable srcFields, Hashtable dstFields);

    public void copyFieldsFromMap(Hashtable srcFields, Hashtable dstFields) {
        copyItemFields(srcFields, dstFields);
    }

    /** Starts a new search for the given terms. */
    public void reset(String query) {
        this.rawQuery = query;
        this.title = query;
        // The wanted fields are collected again on the next shouldStore, from the host as it is
        // then.
        this.wanted = null;
        clearItem();
    }

    /** Ends the current item: repeat counts start again. */
    public void clearItem() {
        // Must run between items, or repeated tags of the next item are numbered on from this
        // item's counts.
        tagCounts.clear();
    }

    /** Counts one more occurrence of tag in the current item and returns the count (first = 1). */
    public int nextIndex(String tag) {
        Integer previous = (Integer) tagCounts.get(tag);
        // Example: title, title, title in one item give counts 1, 2, 3, stored as title, title[2]
        // and title[3].
        int count = previous == null ? 1 : previous.intValue() + 1;
        tagCounts.put(tag, new Integer(count));
        return count;
    }

    /**
     * Whether a field is worth keeping: attribute fields (name@attr) always; otherwise the names
     * the host lists in its fields or quotes ('name') in its result templates, and the engine
     * fields this plugin maps onto common names. With nothing listed, every field is kept.
     */
    public boolean shouldStore(String name) {
        // Attribute fields are kept before the wanted list is even built.
        if (name.indexOf('@') >= 0) {
            return true;
        }
        if (wanted == null) {
            wanted = collectWanted();
        }
        // A host that neither lists nor quotes any field keeps everything.
        if (wanted.isEmpty()) {
            return true;
        }
        int cut = name.indexOf('[');
        // The repeat suffix is dropped for the lookup, so "title[2]" is checked as "title". A name
        // that starts with '[' is looked up whole.
        String base = cut > 0 ? name.substring(0, cut) : name;
        if (wanted.containsKey(name) || wanted.containsKey(base)) {
            return true;
        }
        // Asks the subclass's own mapping whether this field alone yields a common field.
        Hashtable probe = new Hashtable();
        Hashtable mapped = new Hashtable();
        probe.put(base, "");
        try {
            copyFieldsFromMap(probe, mapped);
        } catch (RuntimeException e) {
            // a mapping that needs more than this one field does not count it
        }
        // The field is kept only when the mapping produced something from it.
        return !mapped.isEmpty();
    }

    private Hashtable collectWanted() {
        Hashtable names = new Hashtable();
        if (host != null) {
            Vector fields = host.fields;
            for (int i = 0; fields != null && i < fields.size(); i++) {
                names.put(fields.elementAt(i), "");
            }
            collectQuoted(host.groupList, names);
            collectQuoted(host.entryList, names);
        }
        return names;
    }

    /** Adds the quoted parts of the labels and texts of node and the nodes below it. */
    private static void collectQuoted(Element node, Hashtable names) {
        if (node == null) {
            return;
        }
        addQuoted(node.label, names);
        addQuoted(node.text, names);
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
            collectQuoted(node.getChild(i), names);
        }
    }

    private static void addQuoted(String text, Hashtable names) {
        int open;
        int close;
        // Quoted names come in pairs of quotes, so "'a' or 'b'" adds a and b. An unpaired last
        // quote is ignored, and empty quotes add nothing.
        while (text != null && (open = text.indexOf('\'')) >= 0 && (close = text.indexOf('\'', open + 1)) > 0) {
            String name = text.substring(open + 1, close).trim();
            if (name.length() > 0) {
                names.put(name, "");
            }
            text = text.substring(close + 1);
        }
    }

    /** Puts every attribute of the current start tag into table under its own name. */
    public void collectFields(Position reader, Hashtable table) {
        // Unlike collectField, this keeps every attribute, with no shouldStore check and no
        // prefix.
        for (int i = 0; i < reader.attributeCount; i++) {
            table.put(reader.getAttributeName(i), reader.getAttributeValue(i));
        }
    }

    /** Puts every attribute of the current start tag into table as "name@attribute". */
    public void collectField(Position reader, Hashtable table, String name) {
        for (int i = 0; i < reader.attributeCount; i++) {
            String key = name + "@" + reader.getAttributeName(i);
            if (shouldStore(key)) {
                table.put(key, reader.getAttributeValue(i));
            }
        }
    }

    /**
     * Reads the element the reader stands on (start tag name) into item: its attributes as
     * name@attribute and its own text as name (name[n] when repeated), leaving the reader on its
     * end tag. Text inside nested elements is not part of it.
     */
    public void readItemField(String name, ResultItem item) throws SearchException, IOException {
        // Attributes are read first, while the reader still stands on the start tag.
        collectField(parser, item.fields, name);
        StringBuffer text = new StringBuffer();
        int depth = 1;
        // Depth counts nested elements so the loop ends on the matching end tag. A truncated
        // answer ends it at END_DOCUMENT instead.
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT && depth == 1) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        String value = text.toString().trim();
        // The count advances even for an empty or unwanted value, so numbers follow the element's
        // place in the item. An empty first name followed by a second with text gives name[2].
        int count = nextIndex(name);
        String key = count > 1 ? name + "[" + count + "]" : name;
        if (value.length() > 0 && shouldStore(key)) {
            item.fields.put(key, value);
        }
    }

    /**
     * Fills the common placeholders: {searchTerms} (the encoded terms), {startPage} (page - 1),
     * {startIndex} (first index of the page), {userId} (this phone's id) and {userCountryCode}.
     * Subclasses fill their own after this.
     */
    public String expandUrl(String url) {
        if (url == null) {
            return null;
        }
        if (query != null) {
            url = StringMaps.replaceParam(url, "{searchTerms}", query, true);
        }
        // Before any fetch (page 0), {startPage} and {startIndex} stay in the URL. Example: page 3
        // gives {startPage} 2.
        if (page > 0) {
            url = StringMaps.replaceParam(url, "{startPage}", (page - 1) + "", true);
            url = StringMaps.replaceParam(url, "{startIndex}", startIndex + "", true);
        }
        // The phone id and country are looked up only when the URL asks for them.
        if (url.indexOf("{userId}") >= 0) {
            url = StringMaps.replaceParam(url, "{userId}", DeviceInfo.getPhoneId(), true);
        }
        if (url.indexOf("{userCountryCode}") >= 0) {
            url = StringMaps.replaceParam(url, "{userCountryCode}", DeviceInfo.getCountry(), true);
        }
        return url;
    }

    /**
     * Resolves an image or content name from the configuration: placeholders are filled, and a
     * name that is not an address becomes an absolute resource path ("a.png" gives "/a.png").
     */
    public String resolveUrl(String name) {
        String url = expandUrl(name);
        // The "http" test also covers https addresses, and names already starting with "/" are
        // kept as they are.
        if (url != null && !url.startsWith("http") && !url.startsWith("/")) {
            url = "/" + url;
        }
        return url;
    }
}
