package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A data input stream over a byte array, for reading RMS records back.
 */
public final class StreamReader {
    private DataInputStream in;

    public final DataInputStream open(byte[] data) {
        // Closes the previous stream, so one reader can be reused for several records.
        close();
        in = new DataInputStream(new ByteArrayInputStream(data));
        return in;
    }

    /**
     * Can be called repeatedly; in is null afterwards.
     */
    public final void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        in = null;
    }
}
