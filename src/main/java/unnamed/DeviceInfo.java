package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Facts about the phone, from the system properties.
 */
public final class DeviceInfo {
    private static String phoneId;

    /** The country part of microedition.locale ("en-GB" gives "GB"), or "" when there is none. */
    public static String getCountry() {
        String locale = System.getProperty("microedition.locale");
        // Expects the shape "ll-CC": "en" gives "", and "en_GB" also gives "GB" because only
        // positions 3 to 5 are read.
        if (locale == null || locale.length() < 5) {
            return "";
        }
        return locale.substring(3, 5).toUpperCase();
    }

    /**
     * The phone's IMEI when the platform tells it, else an id made once for this installation
     * and kept in RMS.
     */
    public static synchronized String getPhoneId() {
        if (phoneId == null) {
            // The property is read again on each call while no id is known.
            phoneId = System.getProperty("phone.imei");
        }
        if (phoneId == null) {
            RecordStore store = new RecordStore();
            Vector records = store.read("phone_id");
            StreamReader reader = new StreamReader();
            try {
                if (records != null && records.size() > 0) {
                    DataInputStream in = reader.open((byte[]) records.elementAt(0));
                    phoneId = in.readUTF();
                } else {
                    // The id is the hex digits of a random long. It is made only when RMS has
                    // none, and reused afterwards.
                    phoneId = Long.toString(Math.abs(new Random().nextLong()), 16);
                    StreamBuffer buffer = new StreamBuffer();
                    DataOutputStream out = buffer.getOutput();
                    out.writeUTF(phoneId);
                    store.write("phone_id", buffer.toByteArray(), false);
                    buffer.close();
                }
            } catch (Exception e) {
                // If reading fails, phoneId stays null and the next call tries again. If only the
                // write fails, the new id lasts for this run only.
                e.printStackTrace();
            } finally {
                reader.close();
            }
        }
        return phoneId;
    }

    /** The model part of microedition.platform ("Phone1/2.0" gives "Phone1"), or "". */
    public static String getDeviceModel() {
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            return "";
        }
        int slash = platform.indexOf('/');
        // Without a slash, the whole platform string is the model.
        return slash < 0 ? platform : platform.substring(0, slash);
    }
}
