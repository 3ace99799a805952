/*
 * Fetches a URL with one GET, buffers the whole body in memory and decodes it into an Image. A
 * status other than 200 and data that cannot be decoded both come out as an IOException naming the
 * URL. The stream and the connection are closed on every way out, including failures.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads an image over HTTP.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    /** GETs url and decodes the body; throws IOException on a failed request or bad image. */
    public static Image load(final String url) throws IOException {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            final int rc = c.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                throw new IOException(url + ": " + rc);
            }
            in = c.openInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            int n;
            // Reads in chunks of 1024 bytes until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            final byte[] data = out.toByteArray();
            try {
                return Image.createImage(data, 0, data.length);
            } catch (IllegalArgumentException e) {
                // createImage throws IllegalArgumentException for bytes it cannot decode, so it is
                // turned into the IOException that callers already handle.
                throw new IOException(url + ": " + e.getMessage());
            }
        } finally {
            // Errors while closing are swallowed, so they cannot replace the returned image or the
            // exception already on its way out.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
