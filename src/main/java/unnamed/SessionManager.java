package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The image session of a result list and the detail views opened from it: loads the images of
 * image nodes through ImageLoader on a background thread, keeps them by address, and asks the
 * owner screen (and the detail view open on it) to refresh when a batch is loaded.
 */
public final class SessionManager implements Runnable {
    /**
     * Static, so it is shared by every session. A new instance clears it, and only start sets it
     * again.
     */
    private static boolean active;
    /**
     * Static, so start(true) reuses the images and failed addresses of the previous session.
     */
    private static Hashtable cache = new Hashtable();
    private static Vector failed = new Vector();

    /** The list screen that owns the session. */
    public ResultScreen owner;
    /**
     * Guards urls as well as the queue; both are read and changed only under this lock.
     */
    private final Vector queue = new Vector();
    private final Hashtable urls = new Hashtable();
    private Thread worker;

    /** A new session replaces the open one; it opens with start. */
    public SessionManager() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Opens the session. Unless keepImages is set (a saved screen shown again), the images of the
     * previous session are dropped.
     */
    public static void start(boolean keepImages) {
        if (!keepImages) {
            cache = new Hashtable();
            failed = new Vector();
        }
        active = true;
    }

    public void setOwner(ResultScreen screen) {
        owner = screen;
    }

    /** A screen leaves the session: the owner, or the detail view open on it. */
    public void unregister(ResultScreen screen) {
        if (owner == screen) owner = null;
        else if (owner != null && owner.pending == screen) owner.pending = null;
    }

    /** Drops the pending loads and closes the session. */
    public void cancel() {
        synchronized (queue) {
            queue.removeAllElements();
        }
        active = false;
    }

    /**
     * Gets the image at url for the node. A node keeps the address first asked for it; an image
     * already loaded is set at once. Otherwise it is loaded now on the calling thread (now, unless
     * it is queued already) or queued for the background thread.
     */
    public void loadImage(String url, ImageNode node, boolean now) {
        if (node == null) return;
        synchronized (queue) {
            // The first address asked for a node sticks, and a later url is ignored. With no
            // address yet, a null or empty url or a node that already has an image ends here.
            String known = (String) urls.get(node);
            if (known != null) url = known;
            else if (url == null || url.length() == 0 || node.image != null) return;
            else urls.put(node, url);
            Image image = (Image) cache.get(url);
            if (image != null) {
                node.image = image;
                return;
            }
            // An address that failed once is not tried again until start(false).
            if (failed.contains(url)) return;
            // A node already queued is left to the worker, even when now is set, so it is not
            // fetched twice.
            if (!now || queue.contains(node)) {
                if (!queue.contains(node)) queue.addElement(node);
                if (worker == null || !worker.isAlive()) {
                    worker = new Thread(this);
                    worker.start();
                }
                return;
            }
        }
        // Fetched outside the lock, so a slow load does not block other callers.
        fetch(url, node);
    }

    /**
     * A null image or an exception records url as failed; returns whether the node got an image.
     */
    private boolean fetch(String url, ImageNode node) {
        Image image = null;
        try {
            image = ImageLoader.load(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image == null) {
            failed.addElement(url);
            return false;
        }
        cache.put(url, image);
        node.image = image;
        return true;
    }

    /** Loads the queued images, then asks the screens of the session to refresh. */
    public void run() {
        boolean loaded = false;
        while (true) {
            ImageNode node;
            String url;
            // Only taking the next node is locked; the load itself runs unlocked.
            synchronized (queue) {
                if (queue.size() == 0) break;
                node = (ImageNode) queue.elementAt(0);
                queue.removeElementAt(0);
                url = (String) urls.get(node);
            }
            // The image may have been loaded since the node was queued.
            Image image = (Image) cache.get(url);
            if (image != null) node.image = image;
            else if (failed.contains(url) || !fetch(url, node)) continue;
            loaded = true;
        }
        // Read once, since unregister can clear owner during the refresh.
        ResultScreen screen = owner;
        if (loaded && screen != null) {
            screen.refresh();
            if (screen.pending != null) screen.pending.refresh();
        }
    }
}
