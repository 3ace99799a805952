package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Application-wide services shared by the configuration reader.
 */
public final class AppContext {

    private static AppContext instance;

    /**
     * Created on first use. The lock keeps concurrent first calls from making two instances.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }

        return instance;
    }

    /**
     * Loads an image by name: an http address as it stands, else a JAR resource of that name,
     * else the name under the base URL. Returns null when none can be had.
     */
    public Image loadImage(String base, String name) {
        if (name == null) {
            return null;
        }

        try {
            if (name.startsWith("http")) {
                return ImageLoader.load(name);
            }

            // Resource names get a leading "/" so they resolve from the JAR root.
            return Image.createImage(name.startsWith("/") ? name : "/" + name);
        } catch (Exception e) {
            // not a resource: try the base URL below
        }

        try {
            if (base != null && base.startsWith("http")) {
                // The name is appended with no separator, so base must end with "/".
                return ImageLoader.load(base + name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
