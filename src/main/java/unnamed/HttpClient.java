package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * One HTTP request through Connector: a GET, or a POST when a body is given. close() may be
 * called from another thread to cancel a request under way.
 */
public final class HttpClient {
    private HttpConnection connection;
    private InputStream input;
    private boolean closed;

    public HttpClient() {
    }

    /**
     * Sends the request and returns the answer's body.
     *
     * @param postBody form-encoded body to POST, or null for a GET
     * @param midlet the application, whose name and version go in the User-Agent header
     * @param connectionMode 0 opens the connection plainly; any other value asks the platform
     *          to raise an exception when the network times out (Connector's timeouts flag)
     * @throws IOException on a network failure, an answer other than 200 OK or a cancel
     */
    public InputStream open(String url, String postBody, MIDlet midlet, int connectionMode)
        throws IOException {
        // The connection is opened outside the lock, so a close() from another thread is not held
        // up while the platform connects.
        HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, connectionMode != 0);
        synchronized (this) {
            // A close() that ran while Connector.open was connecting found no connection to close,
            // so the new connection is closed here instead.
            if (closed) {
                c.close();
                throw new IOException("cancelled");
            }
            connection = c;
        }
        if (midlet != null && midlet.getAppProperty("MIDlet-Name") != null) {
            c.setRequestProperty("User-Agent",
                midlet.getAppProperty("MIDlet-Name") + "/" + midlet.getAppProperty("MIDlet-Version"));
        }
        if (postBody != null) {
            byte[] body = postBody.getBytes();
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", Integer.toString(body.length));
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.close();
        } else {
            c.setRequestMethod(HttpConnection.GET);
        }
        // This call sends the request; a close() from another thread meanwhile closes the
        // connection and makes it throw.
        int status = c.getResponseCode();
        if (status != HttpConnection.HTTP_OK) {
            // close() also marks the client closed, so a later open on this object fails as
            // cancelled.
            close();
            throw new IOException("HTTP " + status + " " + url);
        }
        InputStream in = c.openInputStream();
        // The stream is stored under the lock so that a concurrent close() sees it and closes it.
        synchronized (this) {
            input = in;
        }
        return in;
    }

    /** Ends the request: the answer's stream and the connection are closed; later opens fail. */
    public synchronized void close() {
        // This is set first, so an open() still connecting fails when it next takes the lock.
        closed = true;
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            // already closed
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            // already closed
        }
        input = null;
        connection = null;
    }
}
