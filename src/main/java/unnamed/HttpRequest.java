package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The statistics report: a GET of the statistics address with the parameters as query string.
 * Values go in as given: callers encode those that need it (the query).
 */
public final class HttpRequest {

    /**
     * Sends the report. With wait false it goes from a thread of its own and this returns at
     * once; with wait true the calling thread sends it.
     */
    public final void send(Hashtable params, boolean wait) {
        StringBuffer url = new StringBuffer(Settings.getStatsUrl());
        // If the address already has a query, the parameters are joined to it with '&'. For
        // example, an address with no '?' and the parameters {a=1} gives address?a=1.
        char sep = url.toString().indexOf('?') < 0 ? '?' : '&';
        // Hashtable gives no key order, so the order of the parameters in the address may differ
        // from one report to the next.
        for (Enumeration e = params.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object value = params.get(key);
            // A null value still sends its key, as "key=".
            url.append(sep).append(key).append('=').append(value == null ? "" : value.toString());
            sep = '&';
        }
        final String address = url.toString();
        if (wait) {
            get(address);
        } else {
            // The thread ignores the result; a failure is only printed.
            new Thread() {
                public void run() {
                    get(address);
                }
            }.start();
        }
    }

    /** The body of a GET of url, or null when the request fails or does not answer 200. */
    public static byte[] get(String url) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // Reads to the end of the stream; the whole body is held in memory.
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            return body.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed before its connection.
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
