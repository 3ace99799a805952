package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML pull reader of the application: kXML2's KXmlParser behind the calls the parsers use,
 * with the current tag name and attribute count kept in the public fields tagName and
 * attributeCount after every move. Event codes are those of XmlPullParser (1 end of document,
 * 2 start tag, 3 end tag, 4 text). Parser errors are reported as SearchException.
 * (kXML's next() cannot be overridden to throw SearchException, so the parser is held, not extended.)
 */
public final class Position {

    /** Name of the current start or end tag; null on other events. */
    public String tagName;

    /** Number of attributes of the current start tag; -1 on other events. */
    public int attributeCount = -1;

    private final KXmlParser parser = new KXmlParser();

    /** Reads from the stream in the given encoding (null: from the XML declaration, else UTF-8). */
    public void setInput(InputStream in, String encoding) throws SearchException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw error(e);
        }
        // Updated right away so tagName and attributeCount match the fresh input.
        update();
    }

    /**
     * Resets the reader and selects namespace processing: with null, prefixed names are read as
     * they stand ("nsp:item"); otherwise prefixes are resolved and tagName is the local name.
     */
    public void setNamespace(String namespace) throws SearchException {
        try {
            // Resets the reader; XmlPull requires features to be set before parsing starts.
            // setInput must be called again before reading.
            parser.setInput(null);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, namespace != null);
        } catch (XmlPullParserException e) {
            throw error(e);
        }
        update();
    }

    public int next() throws SearchException, IOException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw error(e);
        } finally {
            // In finally so tagName and attributeCount follow the parser even when next throws.
            update();
        }
    }

    /** Skips whitespace to the next start or end tag. */
    public int nextTag() throws SearchException, IOException {
        try {
            return parser.nextTag();
        } catch (XmlPullParserException e) {
            throw error(e);
        } finally {
            update();
        }
    }

    /** On a start tag, reads its text content and stops on its end tag. */
    public String nextText() throws SearchException, IOException {
        try {
            return parser.nextText();
        } catch (XmlPullParserException e) {
            throw error(e);
        } finally {
            update();
        }
    }

    /** Checks that the current event has the given type, namespace and name (null matches any). */
    public void require(int type, String namespace, String name) throws SearchException, IOException {
        try {
            parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw error(e);
        } finally {
            update();
        }
    }

    /** On a start tag, moves to its matching end tag. */
    public void skipSubTree() throws SearchException, IOException {
        try {
            parser.skipSubTree();
        } catch (XmlPullParserException e) {
            throw error(e);
        } finally {
            update();
        }
    }

    public String getText() {
        return parser.getText();
    }

    public String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    public String getAttributeValue(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }

    /** Describes the current position (event, line and column) for error messages. */
    public String getPositionDescription() {
        return parser.getPositionDescription();
    }

    private void update() {
        tagName = parser.getName();
        // XmlPull gives -1 attributes and a null name where they do not apply.
        attributeCount = parser.getAttributeCount();
    }

    private SearchException error(XmlPullParserException e) {
        // Passes this reader so the exception can describe where parsing stopped.
        return new SearchException(e.getMessage(), this, e);
    }
}
