package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * URL encoding of query text: percent-escapes of the UTF-8 (encode) or ISO-8859-1 (encodeRaw)
 * bytes, and the reverse (decode).
 */
public final class UrlCodec {

    /**
     * Upper-case digits. hex upper-cases its input, so lower-case escapes decode too.
     */
    private static final String HEX = "0123456789ABCDEF";

    private UrlCodec() {
    }

    /** UTF-8 percent encoding; letters, digits and - _ . ~ stay as they are; null gives "". */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }

        try {
            return escape(text.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // Without UTF-8, the platform default encoding is used.
            return escape(text.getBytes());
        }
    }

    /** ISO-8859-1 percent encoding: one byte per character (characters above 255 become "?"). */
    public static String encodeRaw(String text) {
        if (text == null) {
            return "";
        }

        byte[] bytes = new byte[text.length()];

        for (int i = 0; i < bytes.length; i++) {
            char c = text.charAt(i);
            // One byte per character. A character above 255 becomes "?", which is then sent as
            // "%3F"; "é" (233) gives "%E9".
            bytes[i] = (byte) (c > 255 ? '?' : c);
        }

        return escape(bytes);
    }

    /** Undoes encode: "%XX" escapes and "+" (space) over UTF-8 bytes; null gives null. */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // An escape needs two hex digits after '%'. A lone or malformed "%" such as "%4" is
            // kept as it is.
            if (c == '%' && i + 2 < text.length() && hex(text.charAt(i + 1)) >= 0 && hex(text.charAt(i + 2)) >= 0) {
                // Example: "%41" gives 65, "A".
                out.write(hex(text.charAt(i + 1)) * 16 + hex(text.charAt(i + 2)));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else if (c < 128) {
                out.write(c);
            } else {
                try {
                    byte[] b = String.valueOf(c).getBytes("UTF-8");
                    out.write(b, 0, b.length);
                } catch (java.io.UnsupportedEncodingException e) {
                    out.write('?');
                }
            }
        }

        try {
            // The bytes are read as UTF-8, so encodeRaw output with bytes above 127 need not come
            // back as it went in.
            return new String(out.toByteArray(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    /**
     * The text a configuration value stands for when it is written percent-encoded (it holds a
     * "%XX" escape); null for a plain value, which is then used as it stands.
     */
    public static String lookup(String value) {
        if (value == null || value.indexOf('%') < 0) {
            return null;
        }

        String decoded = decode(value);
        // A value whose decoding leaves it unchanged, such as "50%", counts as plain. A '+' alone
        // changes it, since it decodes to a space.
        return decoded.equals(value) ? null : decoded;
    }

    private static String escape(byte[] bytes) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // The mask turns negative bytes into 128 to 255: -61 gives 195, "%C3".
            int b = bytes[i] & 0xFF;

            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                sb.append((char) b);
            } else {
                sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }

        return sb.toString();
    }

    private static int hex(char c) {
        return HEX.indexOf(Character.toUpperCase(c));
    }
}
