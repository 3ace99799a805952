/*
 * Parses one search response into header counts and a series of result items. parseResultSetHeader
 * buffers the whole body, scans it once for the new-question link, then rescans it up to the first
 * known section start tag and copies that tag's count, offset and total into the ResultList.
 * nextItem then walks on from there, driven by the last parser event kept in state. adtitle
 * elements become advertisement items, the first result of a WebResults section is preceded by a
 * generated IKnow link item, and other results are read field by field. finishItem types
 * IKnowResults items and attaches the new-question link to them.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

import unnamed.CryptoUtils;
import unnamed.DeviceInfo;
import unnamed.ResultItem;
import unnamed.ResultList;
import unnamed.SearchException;
import unnamed.SearchPlugin;
import unnamed.StringMaps;
import unnamed.Position;

public class Baidu extends SearchPlugin {
    /**
     * Last parser event seen. nextItem resumes from it, and readItemFields and readAdItem leave it
     * on the event after what they consumed, so the next item's start tag is neither read twice
     * nor skipped.
     */
    public int state;
    /**
     * Name of the known section whose start tag parseResultSetHeader matched; nextItem and
     * finishItem branch on it. It is overwritten with each name tried, so without a match it holds
     * the last name in the list.
     */
    private String currentSection;
    private ByteArrayInputStream responseStream;
    /**
     * Text of the last new_question_url element in the response, or null when there is none.
     * finishItem copies it into IKnowResults items when it is non-empty.
     */
    private String newQuestionUrl;
    /**
     * Set once the generated IKnow link item has been returned for a WebResults section, so that
     * item is produced at most once per response.
     */
    private boolean webResultsDone;

    public Baidu() {
        super("result");
        this.currentSection = "";
        this.responseStream = null;
        this.newQuestionUrl = "";
        this.webResultsDone = false;
        // Starting in START_TAG makes the first nextItem call inspect the tag the header pass
        // stopped on.
        this.state = XmlPullParser.START_TAG;
    }

    /**
     * Returns false only when the document ends before a known section or result tag. A
     * non-numeric attribute makes Integer.parseInt throw NumberFormatException, which reaches the
     * caller.
     */
    public final boolean parseResultSetHeader(ResultList list, InputStream inputStream) throws SearchException, IOException {
        this.results = list;
        // Reset for each response so that state from an earlier page neither ends iteration nor
        // suppresses the IKnow item.
        this.state = XmlPullParser.START_TAG;
        this.webResultsDone = false;

        // Using null namespace
        this.parser.setNamespace(null);

        // Known section names
        String[] sections = new String[] {
            "WebResults", "ImageResults", "TieBarResults", "IKnowResults", "NewsResults"
        };

        // Read entire input stream into a string buffer
        StringBuffer sb = new StringBuffer();
        // Each byte is kept as one char (ISO-8859-1) and turned back into the same byte below, so
        // the parser decodes the body as its XML declaration says, whatever the chunk boundaries.
        byte[] buf = new byte[100];
        int len = 0;
        while ((len = inputStream.read(buf)) > 0) {
            // Only the first len bytes were filled by this read.
            sb.append(new String(buf, 0, len, "ISO-8859-1"));
        }

        // Create a byte array input stream for re-parsing
        this.responseStream = new ByteArrayInputStream(sb.toString().getBytes("ISO-8859-1"));
        this.parser.setInput(this.responseStream, null);

        // First pass: read newQuestionUrl
        this.newQuestionUrl = readNewQuestionUrl(this.parser);

        // Second pass: find header section and metadata
        this.responseStream.reset();
        // The first pass consumed the parser to END_DOCUMENT. ByteArrayInputStream.reset returns
        // to position 0 because no mark was set, so the second pass starts at the first byte.
        this.parser.setInput(this.responseStream, null);

        String currentTag = null;
        boolean found = false;

        // Stops at the first known section start tag, or at END_DOCUMENT (returning false), or
        // when a start tag named itemTag comes first. In that last case it returns true with no
        // header attributes read and currentSection left at the last name tried.
        while (currentTag == null || !currentTag.equals(this.itemTag)) {
            int event = this.parser.next();
            currentTag = this.parser.tagName;

            if (event == XmlPullParser.START_TAG) {
                int sectionCount = sections.length;
                int i = 0;
                // Linear match against the five section names. The matched name stays in
                // currentSection for the rest of the response.
                while (i < sectionCount) {
                    this.currentSection = sections[i];
                    if (this.currentSection.equals(currentTag)) {
                        // Read section attributes
                        int attrCount = this.parser.attributeCount;

                        for (int j = 0; j < attrCount; j++) {
                            String attrName = this.parser.getAttributeName(j);
                            String attrValue = this.parser.getAttributeValue(j);

                            // Example: <WebResults count="10" offset="20" total="350"> gives
                            // resultsPerPage 10, firstResultPosition 20 and total 350.
                            if (attrName.equals("count")) {
                                list.resultsPerPage = Integer.parseInt(attrValue);
                            }
                            else if (attrName.equals("offset")) {
                                list.firstResultPosition = Integer.parseInt(attrValue);
                            }
                            else if (attrName.equals("total")) {
                                list.total = Integer.parseInt(attrValue);
                            }
                        }

                        found = true;
                        break;
                    }
                    i++;
                }
            }
            else {
                // Non-start events clear currentTag so the loop condition never matches the name
                // of an end tag.
                currentTag = null;
            }

            if (found) {
                break;
            }

            // Check for end of document
            if (event == XmlPullParser.END_DOCUMENT) {
                return false;
            }
        }

        return true;
    }

    /**
     * The tag argument is ignored; every tag gets the title last passed to setTitle.
     */
    public final String getTitle(String tag) {
        return this.title;
    }

    /**
     * Scans the whole document, and each new_question_url element overwrites the value, so the
     * last one wins. Returns null when none appears and leaves the parser at END_DOCUMENT.
     */
    private static String readNewQuestionUrl(Position parser) throws SearchException, IOException {
        int event = parser.next();
        String value = null;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (parser.tagName.equals("new_question_url")) {
                        value = parser.nextText();
                    }
                    break;
                default:
                    break;
            }
            event = parser.next();
        }

        return value;
    }

    public final void setTitle(String newTitle) {
        this.title = newTitle;
    }

    /**
     * Fills the base placeholders first, then replaces {baidu_phonemodel} with the device model
     * encoded by CryptoUtils.encode; getBytes uses the platform default charset.
     */
    public final String expandUrl(String url) {
        String baseExpanded = super.expandUrl(url);
        String phoneModel = DeviceInfo.getDeviceModel();
        String encodedString = new String(CryptoUtils.encode(phoneModel.getBytes()));
        return StringMaps.replaceParam(baseExpanded, "{baidu_phonemodel}", encodedString, true);
    }

    /**
     * Returns the next ad or result item, or null at end of document; SearchException and
     * IOException reach the caller as they are, any other exception as a RuntimeException.
     */
    public final ResultItem nextItem() throws SearchException, IOException {
        ResultItem item = new ResultItem();

        try {
            // END_DOCUMENT stays in state once readItemFields stores it, so every later call
            // returns null without touching the parser.
            if (this.state == XmlPullParser.END_DOCUMENT) {
                return null;
            }

            boolean done = false;
            while (true) {
                switch (this.state) {
                    case XmlPullParser.END_DOCUMENT:
                        return null;

                    case XmlPullParser.START_TAG:
                        String tagName = this.parser.tagName;

                        // readAdItem consumes the title and URL and advances state past them. Its
                        // item goes through finishItem both there and again here.
                        if (tagName.equals("adtitle")) {
                            ResultItem adItem = this.readAdItem();
                            if (adItem != null) {
                                ++this.results.resultCount;
                                return this.finishItem(adItem);
                            }
                        }
                        else if (tagName.equals(this.itemTag)) {
                            // For the first result of a WebResults section the parser is not
                            // advanced, so state still points at this result's start tag and the
                            // next call reads the real result. Example: results r1 and r2 come out
                            // as IKnow link, r1, r2.
                            if (this.currentSection.equals("WebResults") && !this.webResultsDone) {
                                item = this.buildIKnowItem();
                                ++this.results.resultCount;
                                this.webResultsDone = true;
                                done = true;
                            }
                            else {
                                // readItemFields stops on the next result or adtitle start tag and
                                // leaves state there, so the next call starts at that tag without
                                // calling parser.next().
                                ResultItem readItem = this.readItemFields();
                                if (readItem != null) {
                                    item = readItem;
                                    done = true;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }

                if (done) {
                    break;
                }

                // Other events are skipped by advancing, including the section start tag the
                // header pass stopped on.
                this.state = this.parser.next();
            }
        }
        catch (Exception e) {
            if (e instanceof SearchException) {
                throw (SearchException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new RuntimeException("Baidu parser exception");
        }

        return this.finishItem(item);
    }

    /**
     * Advances past the result's start tag, then stores the text of wanted child elements until
     * the next result or adtitle start tag or END_DOCUMENT; that event stays in state for
     * nextItem. When nextIndex returns 2 for title, the key becomes title[2].
     */
    private ResultItem readItemFields() throws SearchException, IOException {
        ResultItem item = new ResultItem();
        String tagName = "";
        boolean done = false;

        this.state = this.parser.next();

        while (!tagName.equals(this.itemTag) && !tagName.equals("adtitle")) {
            switch (this.state) {
                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break;

                case XmlPullParser.START_TAG:
                    tagName = this.parser.tagName;
                    if (tagName.equals(this.itemTag) || tagName.equals("adtitle")) {
                        done = true;
                    }
                    else {
                        int count = this.nextIndex(tagName);
                        if (count > 1) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(tagName);
                            sb.append("[");
                            sb.append(count);
                            sb.append("]");
                            tagName = sb.toString();
                        }

                        // have_best is stored even when shouldStore rejects it, because finishItem
                        // needs it to choose the IKnow item type.
                        if (this.shouldStore(tagName) || tagName.equals("have_best")) {
                            item.fields.put(tagName, this.parser.nextText());
                        }
                        this.collectField(this.parser, item.fields, tagName);
                    }
                    break;
            }

            if (done) {
                break;
            }
            this.state = this.parser.next();
        }

        return item;
    }

    /**
     * Builds a link item to the IKnow search with the current terms; expandUrl fills the other
     * placeholders as it fills the search URL's.
     */
    private ResultItem buildIKnowItem() {
        ResultItem item = new ResultItem();
        StringBuffer sb = new StringBuffer();

        sb.append("http://nokia.baidu.com:8088/mose/s?from=PARTNER_ID&tn=nokiaiknows&word=");
        sb.append("{searchTerms}");
        sb.append("&pn=");
        sb.append("{startIndex}");
        sb.append("&rn=10&srt=50&ua=nokia");
        sb.append("{baidu_phonemodel}");
        sb.append("&uid=nokia");
        sb.append("{userId}");
        sb.append("&pgid=APP_ID&ct=0&dq=");
        sb.append("{userCountryCode}");

        String template = sb.toString();
        // A set type keeps finishItem from retyping this item.
        item.fields.put("nsp:itemExt@type", "IKnow");

        String url = StringMaps.replaceParam(template, "{searchTerms}", this.query, true);
        item.fields.put("url", this.expandUrl(url));

        item.fields.put("title", this.title);
        item.marked = false;
        return item;
    }

    /**
     * Expects a title element followed at once by a URL element. nextText reads the title and
     * leaves the parser on its end tag, next() must land on the URL element's start tag, and
     * nextText reads the URL. state then takes the event after the URL's end tag. Returns null
     * when the current tag is not adtitle.
     */
    private ResultItem readAdItem() throws SearchException, IOException {
        if (!this.parser.tagName.equals("adtitle")) {
            return null;
        }

        ResultItem item = new ResultItem();
        String adTitle = this.parser.nextText();
        item.fields.put("nsp:itemExt@type", "advertisement");

        this.parser.next();
        String adUrl = this.parser.nextText();

        item.fields.put("title", adTitle);
        item.fields.put("url", adUrl);

        this.state = this.parser.next();
        item.marked = false;

        return this.finishItem(item);
    }

    /**
     * Calls clearItem even for a null item. Untyped items in IKnowResults are typed by have_best:
     * "true" gives IKnowResultBest, any other value gives IKnowResultAll, and an absent have_best
     * leaves the type unset. Typed items, such as ads and the IKnow link, pass unchanged.
     */
    private ResultItem finishItem(ResultItem item) {
        this.clearItem();

        if (item == null) {
            return item;
        }

        String itemType = (String) item.fields.get("nsp:itemExt@type");
        if (itemType == null) {
            // Type is unset
            if (this.currentSection.equals("IKnowResults")) {
                String haveBest = (String) item.fields.get("have_best");
                if (haveBest != null) {
                    if (haveBest.equals("true")) {
                        item.fields.put("nsp:itemExt@type", "IKnowResultBest");
                    }
                    else {
                        item.fields.put("nsp:itemExt@type", "IKnowResultAll");
                    }
                }
                // The link is attached only to IKnowResults items that arrived without a type.
                if (this.newQuestionUrl != null && !this.newQuestionUrl.equals("")) {
                    item.fields.put("new_question_url", this.newQuestionUrl);
                }
            }
        }

        return item;
    }

    /**
     * Copies title, url and abstract, skipping absent keys. Hashtable.put rejects null values,
     * which is why each value is checked first.
     */
    public final void copyItemFields(Hashtable srcFields, Hashtable dstFields) {
        String title = (String) srcFields.get("title");
        if (title != null) {
            dstFields.put("title", title);
        }

        String url = (String) srcFields.get("url");
        if (url != null) {
            dstFields.put("url", url);
        }

        String abstractText = (String) srcFields.get("abstract");
        if (abstractText != null) {
            dstFields.put("abstract", abstractText);
        }
    }

    /**
     * Uses the same mapping as copyItemFields.
     */
    public final void copyFieldsFromMap(Hashtable srcFields, Hashtable dstFields) {
        this.copyItemFields(srcFields, dstFields);
    }
}
