package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A data output stream over a growing byte array, for building RMS records.
 */
public final class StreamBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public final DataOutputStream getOutput() {
        return out;
    }

    /** The bytes written so far. */
    public final byte[] toByteArray() {
        try {
            // Flushes first so nothing still held by the data stream is missed.
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /**
     * Call after toByteArray. Errors are printed, not thrown.
     */
    public final void close() {
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
