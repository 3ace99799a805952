package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Application settings. Addresses and device settings are read from the application properties
 * (the JAD), with defaults pointing at this machine; the category preference is kept in RMS.
 */
public final class Settings {
    private static final String STORE = "settings";
    /**
     * Static and set by the last Settings made. Until then property reads only system properties.
     */
    private static MIDlet midlet;

    /** How HttpConnection2 opens its connection, from the "Connection-Mode" property (default 0). */
    public int connectionMode;

    public Settings(MIDlet owner) {
        midlet = owner;
        try {
            // The value is trimmed first; anything not numeric gives 0.
            connectionMode = Integer.parseInt(property("Connection-Mode", "0").trim());
        } catch (NumberFormatException e) {
            connectionMode = 0;
        }
    }

    /** The application property, else the system property of that name, else def. */
    static String property(String name, String def) {
        // An empty value counts as absent, both here and for the system property.
        String value = midlet == null ? null : midlet.getAppProperty(name);
        if (value == null || value.length() == 0) {
            value = System.getProperty(name);
        }
        return (value == null || value.length() == 0) ? def : value;
    }

    /** The address that POST searches go to. */
    public final String getPostUrl() {
        return property("Post-URL", "http://127.0.0.1:18080/msn");
    }

    /** The address that statistics reports go to. */
    public static String getStatsUrl() {
        return property("Stats-URL", "http://127.0.0.1:18080/stats");
    }

    /** The country setting, else the country of the phone's locale. */
    public static String getCountry() {
        return property("Country", DeviceInfo.getCountry());
    }

    /** The mobile country code setting, or null when it is not known. */
    public static String getMcc() {
        return property("MCC", null);
    }

    /** Stores the key of the preferred service, or "ASK_ALLWAYS" to show the service list. */
    public static void mark(String key) {
        // Both fields share one record, so each setter reads the other field back to keep it.
        store(key, getRemembered());
    }

    /** Stores the category the preferred service stands for; null clears it. */
    public static void remember(String category) {
        store(getMark(), category);
    }

    /** The stored service key, or null. */
    public static String getMark() {
        return load(0);
    }

    /** The stored category, or null. */
    public static String getRemembered() {
        return load(1);
    }

    /**
     * Record layout: key, then category, as two UTF strings; null is written as "".
     */
    private static void store(String key, String category) {
        StreamBuffer buffer = new StreamBuffer();
        try {
            DataOutputStream out = buffer.getOutput();
            out.writeUTF(key == null ? "" : key);
            out.writeUTF(category == null ? "" : category);
            new RecordStore().write(STORE, buffer.toByteArray(), false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            buffer.close();
        }
    }

    /**
     * field 0 is the key and 1 the category. Only the first record is read; an empty field reads
     * back as null, and an unreadable record also gives null.
     */
    private static String load(int field) {
        Vector records = new RecordStore().read(STORE);
        if (records == null || records.size() == 0) {
            return null;
        }
        StreamReader reader = new StreamReader();
        try {
            DataInputStream in = reader.open((byte[]) records.elementAt(0));
            String value = in.readUTF();
            if (field == 1) {
                value = in.readUTF();
            }
            return value.length() == 0 ? null : value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            reader.close();
        }
    }
}
