package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Creates XML readers and reads a service's configuration document into a Category.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /** A reader positioned at the start of the stream. */
    public static Position createParser(InputStream in) throws SearchException {
        Position position = new Position();
        position.setInput(in, null);
        return position;
    }

    /**
     * Reads the configuration at url: a JAR resource path ("/config/Yahoo.xml") or an http
     * address: the settings, then the form (the F section); the result templates are parsed
     * from markup when a search needs them. The current category is then the document's first
     * one. Errors are printed, and the category keeps what was read. Every mode (CategoryForm
     * passes 1005) reads the same.
     */
    public static Category readConfig(String url, int mode) {
        Category config = new Category(url);

        try {
            // The document is read once into memory and then parsed three times. Each pass needs a
            // reader at its start, and a network stream cannot be rewound.
            byte[] data = load(url);
            config.markup = new String(data, "UTF-8");
            // The settings are parsed first, so the category holds them before the form section is
            // read.
            SearchConfigParser.parseSettings(config, createParser(new ByteArrayInputStream(data)));
            config.settle();

            SearchConfigParser parser = new SearchConfigParser();
            parser.config = config;
            parser.findElement(null, "F", null, new String[] { "F" },
                    createParser(new ByteArrayInputStream(data)));

            String[] names = SearchConfigParser.collectCategories(
                    createParser(new ByteArrayInputStream(data)), CategoryCatalog.skippedTags);
            // "DEF_CAT" is used when the document names no category at all.
            config.setCategory(names.length > 0 ? names[0] : "DEF_CAT");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    private static byte[] load(String url) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;

        try {
            // Only an address starting with "http" is opened over the network. Anything else is
            // looked up as a resource on the class path.
            if (url.startsWith("http")) {
                connection = (HttpConnection) Connector.open(url);
                in = connection.openInputStream();
            } else {
                in = XmlUtils.class.getResourceAsStream(url);
            }

            // A missing resource yields a null stream. Throwing here sends that case to
            // readConfig's catch.
            if (in == null) {
                throw new IOException("no configuration at " + url);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;

            // Reads 1 KB at a time until the end of the stream, so the whole document is held in
            // memory.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            return out.toByteArray();
        } finally {
            // Both the stream and the connection are closed even when reading fails, the stream
            // first.
            if (in != null) {
                in.close();
            }

            if (connection != null) {
                connection.close();
            }
        }
    }
}
