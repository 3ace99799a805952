/*
 * Computes MD5 digests and hex encodings for request signing. digest pads the input into whole
 * 64-byte blocks, folds each block through 64 rounds into the running state a0..d0, and writes
 * that state as 16 bytes. It then passes those bytes to encode and lower-cases the upper-case hex
 * it returns. The round tables are filled once at class load and only read afterwards.
 */
package unnamed;

/**
 * Message digest and text-safe encoding for request signing (CLDC has no MessageDigest):
 * digest is MD5 (RFC 1321) as 32 lower-case hex digits, encode writes bytes as upper-case hex.
 */
public final class CryptoUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final int[] S = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
    };
    private static final int[] K = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private CryptoUtils() {
    }

    /** The MD5 digest of data as 32 lower-case hex digits. */
    public static String digest(byte[] data) {
        int len = data.length;
        // Leaves room for the data, the 0x80 marker byte and the 8-byte length. For example, 55
        // bytes fit in one block, but 56 need two because 56+1+8 exceeds 64.
        int blocks = (len + 8) / 64 + 1;
        byte[] msg = new byte[blocks * 64];
        System.arraycopy(data, 0, msg, 0, len);
        msg[len] = (byte) 0x80;
        long bits = (long) len * 8;
        for (int i = 0; i < 8; i++) {
            // The bit length goes into the last eight bytes, least significant byte first; the
            // bytes between the marker and the length stay zero from allocation.
            msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int blk = 0; blk < blocks; blk++) {
            for (int i = 0; i < 16; i++) {
                int p = blk * 64 + i * 4;
                // Joins four bytes into one word, least significant byte first.
                m[i] = (msg[p] & 0xff) | (msg[p + 1] & 0xff) << 8 | (msg[p + 2] & 0xff) << 16 | (msg[p + 3] & 0xff) << 24;
            }
            int a = a0, b = b0, c = c0, d = d0;
            // Each quarter of the 64 rounds uses its own mixing function and message word order,
            // and the state words shift one place per round.
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int t = d;
                d = c;
                c = b;
                int x = a + f + K[i] + m[g];
                // Rotates left by S[i]; the unsigned shift keeps the sign bit out of the wrapped
                // bits.
                b = b + (x << S[i] | x >>> (32 - S[i]));
                a = t;
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        byte[] out = new byte[16];
        int[] words = {a0, b0, c0, d0};
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (words[i / 4] >>> (8 * (i % 4)));
        }
        return new String(encode(out)).toLowerCase();
    }

    /** The bytes written as upper-case hex digits, two per byte ("Ab" gives "4162"). */
    public static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking the shifted byte stops sign extension, so a byte of -1 gives "FF".
            out[2 * i] = (byte) HEX[(data[i] >> 4) & 15];
            out[2 * i + 1] = (byte) HEX[data[i] & 15];
        }
        return out;
    }
}
