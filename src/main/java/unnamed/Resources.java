package unnamed;

import java.util.Hashtable;

/**
 * The numbered string table and the cache of remote text. The application ships no text for the
 * string table, so a string is shown as its id. Remote text is fetched over HTTP the first time
 * an address is asked for and kept.
 */
public final class Resources {
    private static Resources instance;
    private final Hashtable cache = new Hashtable();

    public static synchronized Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    /** String id with its arguments after it, space separated; null for a negative id. */
    public final String getString(int id, String[] args) {
        if (id < 0) {
            return null;
        }
        // Null arguments are skipped; for example, id 12 with { "a", null, "b" } gives "12 a b".
        StringBuffer sb = new StringBuffer().append(id);
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] != null) {
                sb.append(' ').append(args[i]);
            }
        }
        return sb.toString();
    }

    /** The cached text for key, or null when nothing is cached under it. */
    public final String get(String key) {
        return key == null ? null : (String) cache.get(key);
    }

    /**
     * The text at path relative to base (base + path): the cached copy, else an http address is
     * fetched, cached and returned, or "" when the fetch fails.
     */
    public final String get(String path, String base) {
        if (path == null) {
            return null;
        }
        String key = base == null ? path : base + path;
        String value = get(key);
        // Only keys starting with "http" are fetched; others stay null until put.
        if (value == null && key.startsWith("http")) {
            byte[] body = HttpRequest.get(key);
            // A failed fetch is not cached, so the next call fetches again.
            if (body == null) {
                return "";
            }
            try {
                // UTF-8 first; the platform default encoding is used when that fails.
                value = new String(body, "UTF-8");
            } catch (Exception e) {
                value = new String(body);
            }
            cache.put(key, value);
        }
        return value;
    }

    public final void put(String key, String value) {
        // Null keys and values are never stored, since Hashtable rejects them.
        if (key != null && value != null) {
            cache.put(key, value);
        }
    }
}
