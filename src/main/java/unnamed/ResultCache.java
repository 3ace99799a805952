package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps engines' raw answers and the result lists read from them, keyed by request URL, each
 * until its time runs out. The oldest entries give way when more than MAX are held.
 */
public final class ResultCache {
    /** Lifetime of raw answers put without one, in milliseconds. */
    public static final long DEFAULT_TIMEOUT = 5 * 60 * 1000L;
    private static final int MAX = 8;

    /**
     * Each entry is { value, Long expiry time in milliseconds }.
     */
    private static final Hashtable answers = new Hashtable();
    private static final Hashtable lists = new Hashtable();
    /** Keys in the order they were put, oldest first, for each table. */
    private static final Vector answerKeys = new Vector();
    private static final Vector listKeys = new Vector();

    private ResultCache() {
    }

    /** The raw answer fetched from url, or null when none is held or it has expired. */
    public static synchronized Object get(String url) {
        return lookup(answers, answerKeys, url);
    }

    /** Keeps the raw answer of url for DEFAULT_TIMEOUT. */
    public static synchronized void put(String url, String answer) {
        store(answers, answerKeys, url, answer, DEFAULT_TIMEOUT);
    }

    /** Keeps the result list read for url for timeout milliseconds; null forgets the entry. */
    public static synchronized void put(String url, ResultList list, long timeout) {
        store(lists, listKeys, url, list, timeout);
    }

    /** The result list read for url, or null when none is held or it has expired. */
    public static synchronized Object getResults(String url) {
        return lookup(lists, listKeys, url);
    }

    /** The number of marked (regular) results of the list held for url, 0 when none is held. */
    public static synchronized int getCount(String url) {
        ResultList list = (ResultList) lookup(lists, listKeys, url);
        return list == null ? 0 : list.countMarked();
    }

    private static Object lookup(Hashtable table, Vector keys, String url) {
        if (url == null) {
            return null;
        }
        Object[] entry = (Object[]) table.get(url);
        if (entry == null) {
            return null;
        }
        // Expired entries are removed only when looked up; until then they still count against
        // MAX.
        if (((Long) entry[1]).longValue() < System.currentTimeMillis()) {
            table.remove(url);
            keys.removeElement(url);
            return null;
        }
        return entry[0];
    }

    private static void store(Hashtable table, Vector keys, String url, Object value, long timeout) {
        if (url == null) {
            return;
        }
        // Removed first, so putting a key again moves it to the newest end and it never appears
        // twice.
        keys.removeElement(url);
        if (value == null) {
            table.remove(url);
            return;
        }
        // The expiry is absolute; a put at time t with DEFAULT_TIMEOUT expires at t + 300000.
        table.put(url, new Object[] {value, new Long(System.currentTimeMillis() + timeout)});
        keys.addElement(url);
        // Drops the oldest keys; with MAX 8, the ninth put removes the first.
        while (keys.size() > MAX) {
            table.remove(keys.elementAt(0));
            keys.removeElementAt(0);
        }
    }
}
