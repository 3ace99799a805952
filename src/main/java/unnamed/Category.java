package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One search service as its configuration document defines it: the settings read by
 * SearchConfigParser.parseSettings, the form tree (root, the document's F section), the result
 * templates (G and E sections, parsed on demand from markup) and the engine plugins.
 * A document may hold several categories (the "z" attribute); the values given through the
 * setters belong to the category selected at the time, and the getters read those of the
 * current category, else those of "DEF_CAT".
 */
public final class Category {

    /** Largest item index read from one page (so at most 20 items per page). */
    private static final int DEFAULT_LIMIT = 19;

    public SearchPlugin source;
    public SearchPlugin fallbackSource;
    public String httpMethod = "GET";
    public int encoding = 10002;

    /** Where the document was read from, its text, and the provider's own address (none: url). */
    public String url;
    public String markup;
    public String providerUrl;

    /** Current category name; see setCategory. */
    public String category = "DEF_CAT";

    /** Section roots: G result-list templates, E detail templates, N navigation, F the form. */
    public final ImageNode groupList = new ImageNode();
    public final ImageNode entryList = new ImageNode();
    public final ImageNode navigationRoot = new ImageNode();
    /** The form tree (the F section). */
    public final ImageNode root = new ImageNode();

    /** The item that names this service (text = the heading, tag J). */
    public NavigationItem navigation;
    public HistoryStore searchHistory;

    public String title;
    public String subTitle;
    public float version;
    public String baseUrl = "";
    public int colorScheme;
    public String phoneModel;
    public int uiType;
    public String clientId;
    public String countryCode;
    public String primaryUrl;
    public String secondaryUrl;
    public int clientRevision;
    public String typeId;
    public String layoutType;
    public ItemGroup group;

    /** The "{name}" parameters of the form fields and lists, filled into the URL templates. */
    public final Vector keywords = new Vector();

    /** Field names that templates drop when an item lacks them (plugins add their extra fields). */
    public final Vector fields = new Vector();

    /** Resource names (images, labels, link targets) the configuration refers to. */
    public final Vector resources = new Vector();

    /** Values taken from the settings once they are read (see settle()). */
    public String uid = "";
    public String layoutMode = "";
    public String cachePrefix = "";
    public String timeUrl;
    public String secretPrefix;

    public int maxIndex = DEFAULT_LIMIT;
    public int start;

    private final Hashtable values = new Hashtable();

    public Category(String url) {
        this.url = url;
        // Each configuration address has its own history store.
        searchHistory = new HistoryStore(url);
    }

    /** Selects the category that the setters write into and the getters read from. */
    public void setCategory(String name) {
        category = name;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Takes the values that the settings carry under their tag names into the names their
     * readers use: client id (ci) as the statistics uid, layout type (lty/ltu) as the layout
     * mode, base URL (K) as the prefix of cached texts, Q as the time URL and R as the secret
     * prefix of signed requests.
     */
    public void settle() {
        // A missing client id or layout type becomes "", never null.
        uid = clientId == null ? "" : clientId;
        layoutMode = layoutType == null ? "" : layoutType;
        cachePrefix = baseUrl;
        // Overwrites any provider address set before, so after settle providerUrl always equals
        // baseUrl. It is "" rather than null when no base URL was read.
        providerUrl = baseUrl;
        timeUrl = primaryUrl;
        secretPrefix = secondaryUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHeading(String heading) {
        // 103 is the plain-text kind (see the kinds listed in HeaderLabel).
        navigation = new NavigationItem(103, heading);
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setSearchUrl(String template) {
        put("I", template);
    }

    public void setDefaultSearchUrl(String template) {
        put("I0", template);
    }

    public void setFollowUpUrl(String template) {
        put("aqf", template);
    }

    public void setTopCount(int count) {
        put("top", new Integer(count));
    }

    public void setBottomCount(int count) {
        put("bottom", new Integer(count));
    }

    public void setTypeOptions(String type, String listType, String range) {
        put("tyo", new String[] { type, listType, range });
    }

    /** The search URL template of the current category (relative to the base URL). */
    public String getUrlTemplate() {
        String template = (String) get("I");
        return template != null ? template : (String) get("I0");
    }

    /** The follow-up (fallback) URL template, or null when the service has none. */
    public String getFallbackUrl() {
        return (String) get("aqf");
    }

    /** Number of follow-up results put before the main ones. */
    public int getPrevCount() {
        Integer count = (Integer) get("top");
        // 0 when neither the current category nor DEF_CAT has a "top" value.
        return count == null ? 0 : count.intValue();
    }

    /** Number of follow-up results put after the main ones. */
    public int getNextCount() {
        Integer count = (Integer) get("bottom");
        return count == null ? 0 : count.intValue();
    }

    /** The base URL that templates are relative to. */
    public String getDefaultUrl() {
        return baseUrl;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /** Results are counted from 1, as the engines number them. */
    public int getDefaultStart() {
        return 1;
    }

    /** Sets the largest item index read from one page. */
    public void setLimit(int limit) {
        maxIndex = limit;
    }

    public int getDefaultLimit() {
        return DEFAULT_LIMIT;
    }

    public void addResource(String name) {
        // Null names and names already listed are skipped, so each resource appears once.
        if (name != null && !resources.contains(name)) {
            resources.addElement(name);
        }
    }

    /** Frees the parsed result templates (they are parsed again from markup when next needed). */
    public void release() {
        clear(groupList);
        clear(entryList);
        // Only a hint to the VM; the memory of the cleared templates is not freed at once.
        System.gc();
    }

    private static void clear(Element node) {
        node.children.removeAllElements();
        // childCount is kept apart from the vector, so both must be reset together.
        node.childCount = 0;
    }

    private void put(String name, Object value) {
        // Null values are dropped, so a setter given null keeps the value stored before it.
        if (value != null) {
            // The key joins the category and the name, so category "news" and name "I" give
            // "news|I".
            values.put(category + '|' + name, value);
        }
    }

    private Object get(String name) {
        Object value = values.get(category + '|' + name);
        // Falls back to the DEF_CAT value. When the current category is DEF_CAT, both lookups read
        // the same key.
        return value != null ? value : values.get("DEF_CAT|" + name);
    }
}
