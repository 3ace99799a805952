package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The search history of one service, newest first, kept in RMS; and (static) the address of the
 * service whose form was last open, for restoring it on the next start.
 */
public final class HistoryStore {
    private static final String LAST_VIEW = "history_url";
    private static final int MAX = 10;

    private final String store;
    /** The searched terms, newest first, as last loaded or added. */
    public final Vector terms = new Vector();

    /** The history of the service whose configuration lives at url. */
    public HistoryStore(String url) {
        // The store name comes from the address hash, so two addresses with equal hashCode share
        // one history.
        store = "hist_" + Integer.toHexString(url == null ? 0 : url.hashCode());
    }

    /** Reads the stored terms. */
    public final void load() {
        // Cleared first, so a failed read leaves an empty or partly read list.
        terms.removeAllElements();
        Vector records = new RecordStore().read(store);
        if (records == null || records.size() == 0) {
            return;
        }
        StreamReader reader = new StreamReader();
        try {
            DataInputStream in = reader.open((byte[]) records.elementAt(0));
            // The record holds a count followed by that many UTF strings, the same layout add
            // writes.
            for (int n = in.readInt(); n > 0; n--) {
                terms.addElement(in.readUTF());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }
    }

    /** Puts term first (dropping an older copy and the oldest beyond ten) and stores the list. */
    public final void add(String term) {
        // Blank terms are ignored; other terms are stored untrimmed.
        if (term == null || term.trim().length() == 0) {
            return;
        }
        // Only an exact copy is dropped, so terms differing in case both stay.
        terms.removeElement(term);
        terms.insertElementAt(term, 0);
        if (terms.size() > MAX) {
            // Cuts off the oldest terms beyond ten.
            terms.setSize(MAX);
        }
        StreamBuffer buffer = new StreamBuffer();
        try {
            DataOutputStream out = buffer.getOutput();
            out.writeInt(terms.size());
            for (int i = 0; i < terms.size(); i++) {
                out.writeUTF((String) terms.elementAt(i));
            }
            new RecordStore().write(store, buffer.toByteArray(), false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            buffer.close();
        }
    }

    /** The newest term, or null. */
    public final String latest() {
        return terms.size() == 0 ? null : (String) terms.elementAt(0);
    }

    /** Records url as the service whose form was open. */
    public static void save(String url) {
        if (url != null) {
            // Written with the default encoding, which lastUrl uses to read it back.
            new RecordStore().write(LAST_VIEW, url.getBytes(), false);
        }
    }

    /** The address recorded by save, or null. */
    public static String lastUrl() {
        Vector records = new RecordStore().read(LAST_VIEW);
        // Only the first record is read.
        return (records == null || records.size() == 0) ? null : new String((byte[]) records.elementAt(0));
    }

    /** Forgets the recorded address. */
    public static void clear() {
        RecordStore.delete(LAST_VIEW);
    }
}
