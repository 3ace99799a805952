package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Runs link actions as platform requests of the MIDlet. A C2A link has the form
 * search://C2A?C2Aid=&lt;code&gt;&amp;Version=1.0&amp;&lt;code&gt;=&lt;value&gt;; the value runs to the end of the
 * link, so it may itself be an address with parameters.
 */
public final class LinkHandler {
    private static LinkHandler instance;

    private LinkHandler() {
    }

    public static synchronized LinkHandler getInstance() {
        if (instance == null) {
            instance = new LinkHandler();
        }
        return instance;
    }

    /**
     * Opens a C2A link, or a target whose code CodeMapper knows (tel:, sms:, mailto:, http, a
     * phone number). Returns true when a platform request was made.
     */
    public boolean open(final String link, final SearchMIDlet midlet) {
        if (link == null) {
            return false;
        }
        final String t = link.trim();
        final String code = CodeMapper.mapCode(t);
        if (t.toLowerCase().startsWith("search://c2a")) {
            final String key = "&" + code + "=";
            final int at = t.indexOf(key);
            return this.execute(code, (at < 0) ? "" : t.substring(at + key.length()), midlet);
        }
        if (code == null || code.equals(t)) {
            return false;
        }
        return this.execute(code, t, midlet);
    }

    /**
     * Runs action code on value: 257 call (an http value is opened instead), 769 SMS, 513 mail,
     * 3000/5000/5100 view, 5200/5300 message or share by SMS, 5400 forward by mail. Other codes do
     * nothing and give false.
     */
    public boolean execute(final String code, final String value, final SearchMIDlet midlet) {
        if (code == null || midlet == null) {
            return false;
        }
        final String v = (value == null) ? "" : value.trim();
        final String l = v.toLowerCase();
        final boolean web = l.startsWith("http:") || l.startsWith("https:") || l.startsWith("www.");
        if (code.equals("257")) {
            return web ? this.view(v, midlet) : this.request(withScheme(v, "tel:"), midlet);
        }
        if (code.equals("769")) {
            return this.request(withScheme(v, "sms:"), midlet);
        }
        if (code.equals("513")) {
            return this.request(withScheme(v, "mailto:"), midlet);
        }
        if (code.equals("3000") || code.equals("5000") || code.equals("5100")) {
            return v.length() > 0 && this.view(v, midlet);
        }
        if (code.equals("5200") || code.equals("5300")) {
            return this.request("sms:?body=" + v, midlet);
        }
        if (code.equals("5400")) {
            return this.request("mailto:?body=" + v, midlet);
        }
        return false;
    }

    private boolean view(final String url, final SearchMIDlet midlet) {
        return this.request((url.indexOf(':') < 0) ? "http://" + url : url, midlet);
    }

    /** Puts scheme in front of the value unless it already has one. */
    private static String withScheme(final String v, final String scheme) {
        if (v.toLowerCase().startsWith(scheme)) {
            return v;
        }
        final int colon = v.indexOf(':');
        return scheme + ((colon > 0 && colon < 8) ? v.substring(colon + 1) : v);
    }

    private boolean request(final String url, final SearchMIDlet midlet) {
        try {
            if (midlet.platformRequest(url)) {
                midlet.exit();
            }
            return true;
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
