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
        final String trimmed = link.trim();
        // For a C2A link, the code names the parameter that holds the value.
        final String code = CodeMapper.mapCode(trimmed);
        // The scheme is matched without regard to case; the value keeps its own case.
        if (trimmed.toLowerCase().startsWith("search://c2a")) {
            final String key = "&" + code + "=";
            // For example, with the code 257, the value is everything after "&257=". When that
            // parameter is missing, the value is empty.
            final int at = trimmed.indexOf(key);
            return this.execute(code, (at < 0) ? "" : trimmed.substring(at + key.length()), midlet);
        }
        // A code equal to the whole link is not taken as an action code.
        if (code == null || code.equals(trimmed)) {
            return false;
        }
        return this.execute(code, trimmed, midlet);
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
        final String trimmed = (value == null) ? "" : value.trim();
        final String lower = trimmed.toLowerCase();
        // A call on a web address opens it as a view instead of dialling.
        final boolean web = lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("www.");
        if (code.equals("257")) {
            return web ? this.view(trimmed, midlet) : this.request(withScheme(trimmed, "tel:"), midlet);
        }
        if (code.equals("769")) {
            return this.request(withScheme(trimmed, "sms:"), midlet);
        }
        if (code.equals("513")) {
            return this.request(withScheme(trimmed, "mailto:"), midlet);
        }
        if (code.equals("3000") || code.equals("5000") || code.equals("5100")) {
            // An empty value makes no request and gives false.
            return trimmed.length() > 0 && this.view(trimmed, midlet);
        }
        if (code.equals("5200") || code.equals("5300")) {
            // The value is appended as it stands, without encoding.
            return this.request("sms:?body=" + trimmed, midlet);
        }
        if (code.equals("5400")) {
            return this.request("mailto:?body=" + trimmed, midlet);
        }
        return false;
    }

    private boolean view(final String url, final SearchMIDlet midlet) {
        return this.request((url.indexOf(':') < 0) ? "http://" + url : url, midlet);
    }

    /** Puts scheme in front of the value unless it already has one. */
    private static String withScheme(final String value, final String scheme) {
        if (value.toLowerCase().startsWith(scheme)) {
            return value;
        }
        final int colon = value.indexOf(':');
        // A colon at index 1 to 7 is taken as another scheme and replaced: fax:123 becomes
        // tel:123. A colon at 0 or beyond index 7 is kept as part of the value.
        return scheme + ((colon > 0 && colon < 8) ? value.substring(colon + 1) : value);
    }

    private boolean request(final String url, final SearchMIDlet midlet) {
        try {
            // A true result from platformRequest means the MIDlet must exit before the request can
            // run. Either way, the request counts as made.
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
