package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One search result: the fields the plugin read (field name to text, the type under
 * "nsp:itemExt@type"), whether it counts as a regular result that the screens step through
 * (marked; plugins clear it for the extras they count in ResultList.resultCount, such as ads),
 * its number in the engine's result set and its rank among the shown results.
 */
public final class ResultItem {
    /** number of an item the engine gave no position (fallback items, leading made-up items). */
    public static final int UNSET = -1;
    /** rank of an item that takes no part in the ranking (fallback items). */
    public static final int DEFAULT_RANK = -1;

    public Hashtable fields = new Hashtable();
    public boolean marked = true;
    public int number = UNSET;
    public int index = DEFAULT_RANK;

    public ResultItem() {
    }

    /** The item as bytes, read back by fromBytes. */
    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // fromBytes must read the fields in exactly this order.
            out.writeBoolean(marked);
            out.writeInt(number);
            out.writeInt(index);
            out.writeInt(fields.size());
            // Pairs are written in Hashtable enumeration order, which is not kept.
            for (Enumeration e = fields.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                out.writeUTF(key.toString());
                // Values are written through toString, so they come back as Strings.
                out.writeUTF(fields.get(key).toString());
            }
            out.close();
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        return bytes.toByteArray();
    }

    /** Replaces this item's state with the one toBytes wrote. */
    public void fromBytes(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            marked = in.readBoolean();
            number = in.readInt();
            index = in.readInt();
            // A new table is used, so fields not in data are gone.
            fields = new Hashtable();
            // The pair count comes first; a count of 0 or less reads no pairs.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                fields.put(key, in.readUTF());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
