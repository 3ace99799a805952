package unnamed;

import java.util.Vector;

/**
 * Named record stores in RMS. A store holds its records in the order they were written; each
 * record is one byte array.
 */
public final class RecordStore {

    /**
     * Adds data as a new record of the store, creating the store if needed. Without append the
     * store is emptied first, so the data becomes its only record.
     */
    public final void write(String name, byte[] data, boolean append) {
        // Deleting first makes the new record the only one.
        if (!append) {
            delete(name);
        }
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // Null data throws here. The error is printed and the store is left as it was opened:
            // created, or emptied without append.
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed on every path, failure included.
            close(rs);
        }
    }

    /**
     * Returns the records of the store in the order written, or null when the store does not
     * exist or cannot be read.
     */
    public final Vector read(String name) {
        // Checked first because opening a missing store without create throws.
        if (!exists(name)) {
            return null;
        }
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            Vector records = new Vector();
            int next = rs.getNextRecordID();
            // Record IDs start at 1 and are not reused, so ascending IDs give write order; deleted
            // IDs throw and are skipped.
            for (int id = 1; id < next; id++) {
                try {
                    records.addElement(rs.getRecord(id));
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                    // deleted record
                }
            }
            return records;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(rs);
        }
    }

    public static boolean exists(String name) {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void delete(String name) {
        try {
            if (exists(name)) {
                javax.microedition.rms.RecordStore.deleteRecordStore(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are printed, not thrown, so finally blocks calling this never throw.
     */
    private static void close(javax.microedition.rms.RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
