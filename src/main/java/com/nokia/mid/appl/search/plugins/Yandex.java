/*
 * Parses a grouped-results XML response and fills a time-based password into request URLs.
 * parseResultSetHeader buffers the body and strips hlword highlight markup and newlines. It then
 * builds a fresh parser on the cleaned bytes and reads page size, total and first position up to
 * the first group start tag. nextItem collects each group's descendant text into one item and
 * keeps a running item count in the shared ResultList. expandUrl fetches the server time, fills
 * {timeNow}, and replaces {yandex_password} with an encoded digest of the host's prefix and that
 * time.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParser;

import unnamed.CryptoUtils;
import unnamed.ResultItem;
import unnamed.ResultList;
import unnamed.SearchException;
import unnamed.SearchPlugin;
import unnamed.StringMaps;
import unnamed.XmlUtils;

public class Yandex extends SearchPlugin {
    /**
     * The ResultList of the current response, kept so that nextItem can update it.
     */
    private ResultList resultCounts;
    /**
     * While false, nextItem writes its running item count into resultCounts.resultsPerPage.
     */
    private boolean lastPageSeen;
    /**
     * Number of items returned since the header was parsed.
     */
    private int pageNumber;

    public Yandex() {
        super("group");
        this.resultCounts = null;
        this.lastPageSeen = false;
        this.pageNumber = 0;
    }

    public final boolean parseResultSetHeader(ResultList list, InputStream inputStream) throws SearchException, IOException {
        // Use null namespace
        this.parser.setNamespace(null);
        this.pageNumber = 0;
        this.lastPageSeen = false;

        // Read the entire stream into a StringBuffer byte-by-byte
        StringBuffer sb = new StringBuffer();
        // Each byte becomes one char (ISO-8859-1), turned back into the same byte below, so the
        // parser decodes multi-byte text as the XML declaration says.
        int byteValue = 0;
        // read() returns -1 only at end of stream, so every byte value from 0 to 255 is kept.
        while ((byteValue = inputStream.read()) != -1) {
            sb.append((char) byteValue);
        }

        String rawXml = sb.toString();

        // Strip highlight tags and newlines from the XML string
        String withoutStrict = StringMaps.remove(rawXml, "<hlword priority=\"strict\">", true);
        // Without the highlight tags, a highlighted word becomes plain text of its enclosing
        // element, so nextText returns one string instead of stopping at a nested element.
        // Removing newlines joins text that spanned lines with no space between.
        String withoutPhrase = StringMaps.remove(withoutStrict, "<hlword priority=\"phrase\">", true);
        String withoutAll = StringMaps.remove(withoutPhrase, "<hlword priority=\"all\">", true);
        String withoutNewlines = StringMaps.remove(withoutAll, "\n", true);
        String cleanedXml = StringMaps.remove(withoutNewlines, "</hlword>", true);

        // Create a byte array input stream for re-parsing
        ByteArrayInputStream bais = new ByteArrayInputStream(cleanedXml.getBytes("ISO-8859-1"));

        try {
            // A new parser replaces the inherited one for this response, and nextItem continues on
            // it.
            this.parser = XmlUtils.createParser(bais);
            this.resultCounts = list;

            String tagName = null;
            // Stops on the first group start tag and leaves it for nextItem.
            while (tagName == null || !tagName.equals(this.itemTag)) {
                int event = this.parser.next();

                // 2 = start tag
                if (event == XmlPullParser.START_TAG) {
                    tagName = this.parser.tagName;
                    Hashtable attrs = new Hashtable();

                    if ("grouping".equals(tagName)) {
                        collectFields(this.parser, attrs);
                        String val = (String) attrs.get("groups-on-page");
                        if (val != null) {
                            list.resultsPerPage = Integer.parseInt(val);
                        }
                    }
                    else if ("found".equals(tagName)) {
                        collectFields(this.parser, attrs);
                        String val = (String) attrs.get("priority");
                        // Only the found element with priority all supplies the total, taken from
                        // its text.
                        if (val != null && val.equals("all")) {
                            list.total = Integer.parseInt(this.parser.nextText());
                        }
                    }
                    else if ("page".equals(tagName)) {
                        collectFields(this.parser, attrs);
                        String val = (String) attrs.get("first");
                        if (val != null) {
                            list.firstResultPosition = Integer.parseInt(val);
                        }
                    }
                }
                else {
                    tagName = null;
                }

                // 1 = end of document
                if (event == XmlPullParser.END_DOCUMENT) {
                    // With no group element, a total of zero counts as a valid empty result and
                    // returns true. A nonzero total with no groups returns false.
                    return list.total == 0;
                }
            }

            return true;
        }
        finally {
            // ByteArrayInputStream.close has no effect, so nextItem can still read through the
            // parser after this.
            try {
                bais.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Advances off the current group start tag and stores the text of wanted descendants until the
     * next group start tag or END_DOCUMENT. Elements at any depth end up in one flat field table,
     * and repeated names are indexed as name[count].
     */
    public final ResultItem nextItem() throws SearchException, IOException {
        ResultItem item = new ResultItem();

        try {
            int event;
            // END_DOCUMENT right after the previous group gives null. END_DOCUMENT after some
            // fields still returns that item.
            if ((event = this.parser.next()) == XmlPullParser.END_DOCUMENT) {
                return null;
            }

            boolean done = false;
            String tagName = "";

            while (!tagName.equals(this.itemTag)) {
                switch (event) {
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                    case XmlPullParser.START_TAG:
                        tagName = this.parser.tagName;
                        if (tagName.equals(this.itemTag)) {
                            done = true;
                        }
                        else {
                            int count = this.nextIndex(tagName);
                            if (count > 1) {
                                StringBuffer tb = new StringBuffer();
                                tb.append(tagName);
                                tb.append("[");
                                tb.append(count);
                                tb.append("]");
                                tagName = tb.toString();
                            }
                            if (this.shouldStore(tagName)) {
                                item.fields.put(tagName, this.parser.nextText());
                            }
                        }
                        break;
                }

                if (done) {
                    break;
                }
                event = this.parser.next();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SearchException) {
                throw (SearchException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new RuntimeException("Yandex parser exception");
        }

        // pageNumber counts returned items, so after three calls resultsPerPage is 3, replacing
        // the groups-on-page value.
        if (!this.lastPageSeen) {
            ++this.pageNumber;
            this.resultCounts.resultsPerPage = this.pageNumber;
        }

        this.clearItem();
        return item;
    }

    public final void copyItemFields(Hashtable srcFields, Hashtable dstFields) {
        String title = (String) srcFields.get("title");
        if (title != null) {
            dstFields.put("title", title);
        }

        String url = (String) srcFields.get("url");
        if (url != null) {
            dstFields.put("url", url);
        }

        String abstractVal = (String) srcFields.get("abstract");
        if (abstractVal != null) {
            dstFields.put("abstract", abstractVal);
        }
    }

    public final void copyFieldsFromMap(Hashtable srcFields, Hashtable dstFields) {
        this.copyItemFields(srcFields, dstFields);
    }

    /**
     * Each expansion containing {yandex_password} makes one HTTP request for the time. Example:
     * secretPrefix "P" and time "1234" digest the bytes of "P1234", and that digest string is then
     * encoded and lowercased. {timeNow} receives the same time text.
     */
    public final String expandUrl(String url) {
        String secretPrefix = this.host.secretPrefix;
        String baseExpanded = super.expandUrl(url);

        if (baseExpanded.indexOf("{yandex_password}") != -1) {
            // Fetch the current server time
            String timeValue = Yandex.fetchServerTime(this.host.timeUrl);
            baseExpanded = StringMaps.replaceParam(baseExpanded, "{timeNow}", timeValue, true);

            // Digest of prefix + timeValue
            StringBuffer sb = new StringBuffer();
            sb.append(secretPrefix);
            sb.append(timeValue);
            String digestInput = sb.toString();

            String digest = CryptoUtils.digest(digestInput.getBytes());

            // Encode the digest
            String encoded = new String(CryptoUtils.encode(digest.getBytes())).toLowerCase();

            baseExpanded = StringMaps.replaceParam(baseExpanded, "{yandex_password}", encoded, true);
        }

        return baseExpanded;
    }

    /**
     * Does a GET on url and returns the text between the first <time> and the first </time> of the
     * body. The whole body is lowercased so the tags match case-insensitively, and the returned
     * text is lowercase too. Example: <Time>1234</Time> gives "1234". A non-200 status, missing
     * tags or an IOException give an empty string; a null url gives null.
     */
    private static String fetchServerTime(String url) {
        if (url == null) {
            return null;
        }

        HttpConnection conn = null;
        InputStream is = null;
        String result = "";

        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("GET");
            int statusCode = conn.getResponseCode();

            if (statusCode == HttpConnection.HTTP_OK) {
                StringBuffer sb = new StringBuffer();
                is = conn.openInputStream();

                try {
                    int byteValue = 0;
                    while (byteValue != -1) {
                        byteValue = is.read();
                        sb.append((char) byteValue);
                    }
                }
                finally {
                    // The stream is closed even when reading fails; the connection is closed in
                    // the outer finally.
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (Exception e) {
                            // ignored
                        }
                    }
                }

                String lowerStr = sb.toString().toLowerCase();

                String openTimeTag = "<time>";
                String closeTimeTag = "</time>";

                int start = lowerStr.indexOf(openTimeTag);
                int end = lowerStr.indexOf(closeTimeTag);

                if (start != -1 && end != -1) {
                    // Extract substring after the opening tag
                    start += openTimeTag.length();
                    result = lowerStr.substring(start, end);
                }
                else {
                    result = "";
                }
            }
            else {
                result = "";
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "";
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception e) {
                    // ignored
                }
            }
        }

        return result;
    }
}
