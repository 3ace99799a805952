package unnamed;

/**
 * Resolves service keys to the addresses of their configurations, and reads field values that an
 * address carries.
 */
public final class UrlResolver {
    private static UrlResolver instance;

    /**
     * Creates the one instance on first use. It is synchronized so that two threads asking at once
     * cannot each create their own.
     */
    public static synchronized UrlResolver getInstance() {
        if (instance == null) {
            instance = new UrlResolver();
        }
        return instance;
    }

    /**
     * The configuration address of a service key: the JAR resource "/config/KEY.xml". A key that
     * already is an address (contains '/' or ':') is returned as it is.
     */
    public final String resolve(String key) {
        if (key == null || key.indexOf('/') >= 0 || key.indexOf(':') >= 0) {
            return key;
        }
        return "/config/" + key + ".xml";
    }

    /**
     * The value for the form field name of the service at url: the url's query parameter of that
     * name, else for "searchTerms" the last term searched with the service; null when neither
     * exists.
     */
    public final String getFieldValue(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        // Only the text after the first '?' is parsed, split into pairs on "&" and then "=". A url
        // with no '?' goes straight to the history fallback.
        int queryAt = url.indexOf('?');
        if (queryAt >= 0) {
            String value = (String) StringMaps.parse(url.substring(queryAt + 1), "&", "=").get(name);
            if (value != null) {
                // Query values arrive encoded, so they are decoded before they are returned.
                return UrlCodec.decode(value);
            }
        }
        if (name.equals("searchTerms")) {
            // The history is read for this url on every call, so it reflects the last search that
            // was stored.
            HistoryStore history = new HistoryStore(url);
            history.load();
            return history.latest();
        }
        return null;
    }

    /**
     * The string-table id of a provider's title. The application ships no table of provider
     * titles, so this is the id given as a "title" parameter of the address, else -1 (none).
     */
    public static int getTitleKey(String providerUrl) {
        return parseId(providerUrl == null ? null : getInstance().getFieldValue(providerUrl, "title"));
    }

    /** The string-table id of a category name: the name when it is a number, else -1 (none). */
    public static int localize(String category) {
        return parseId(category);
    }

    /**
     * Null, blank or non-numeric text gives -1. Surrounding spaces are trimmed, so " 12 " gives
     * 12.
     */
    private static int parseId(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
