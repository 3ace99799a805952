/*
 * Parses a result-set XML response whose root attributes give the total, page size and first
 * position, and returns one item per Result element. parseResultSetHeader checks the root, reads
 * those attributes and stops on the first Result start tag, keeping the last event in parseState.
 * nextItem walks one Result with nextTag, storing leaf text as fields, prefixing thumbnail
 * children, skipping Cache and converting FileSize to kilobytes. expandUrl fills {region} with a
 * code derived from the user's country setting.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

import unnamed.LocationService;
import unnamed.ResultItem;
import unnamed.ResultList;
import unnamed.SearchException;
import unnamed.SearchPlugin;
import unnamed.Settings;
import unnamed.StringMaps;

public class Yahoo extends SearchPlugin {
    /**
     * Last parser event, carried across calls; it is -1 before any header parse. END_TAG at
     * </ResultSet> means no items remain.
     */
    private int parseState;
    /**
     * Codes accepted for {region}; matchCountryCode compares against them case-insensitively.
     */
    public String[] countryCodes;

    public Yahoo() {
        super("Result");
        this.parseState = -1;
        this.countryCodes = new String[] {
            "ar", "au", "at", "br", "ca", "ct", "dk", "fi", "fr", "de",
            "in", "id", "it", "my", "mx", "nl", "no", "ph", "ru", "sg",
            "es", "se", "ch", "th", "ie", "uk", "us"
        };
    }

    public final boolean parseResultSetHeader(ResultList list, InputStream inputStream) throws SearchException, IOException {
        // Add custom field names
        this.host.fields.addElement("Width");
        this.host.fields.addElement("Height");

        this.parser.setNamespace(null);
        this.parser.setInput(inputStream, null);

        // Skip to first start tag (2)
        int event;
        String tagName = null;
        // Loops until the first start tag; a document with none has no result set.
        while ((event = this.parser.next()) != XmlPullParser.START_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                return false;
            }
        }

        // Seek to ResultSet element
        this.parser.require(XmlPullParser.START_TAG, null, "ResultSet");

        // Extract total, resultsPerPage, firstResultPosition attributes
        String attrValue;
        // All three attributes are required, because a missing or non-numeric value makes
        // Integer.parseInt throw NumberFormatException. Example: totalResultsAvailable="1200",
        // totalResultsReturned="10" and firstResultPosition="11".
        attrValue = this.parser.getAttributeValue(null, "totalResultsAvailable");
        list.total = Integer.parseInt(attrValue);

        attrValue = this.parser.getAttributeValue(null, "totalResultsReturned");
        list.resultsPerPage = Integer.parseInt(attrValue);

        attrValue = this.parser.getAttributeValue(null, "firstResultPosition");
        list.firstResultPosition = Integer.parseInt(attrValue);

        // Read children until first item starts
        while (tagName == null || !tagName.equals(this.itemTag)) {
            if ((event = this.parser.next()) == XmlPullParser.START_TAG) {
                tagName = this.parser.tagName;
            }
            else {
                tagName = null;
            }

            // End of document, or </ResultSet> (also an empty result set)
            if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && "ResultSet".equals(this.parser.tagName)) {
                // parseState keeps the END_TAG so that nextItem returns null at once for an empty
                // set.
                this.parseState = event; return event == XmlPullParser.END_TAG;
            }
        }

        return true;
    }

    /**
     * Precondition: the parser is on a Result start tag, as left by parseResultSetHeader or by the
     * previous call, and require checks this. After entering, the first tag named itemTag is taken
     * as the Result's end tag.
     */
    public final ResultItem nextItem() throws SearchException, IOException {
        // 3 = end tag
        if (this.parseState == XmlPullParser.END_TAG) {
            if ("ResultSet".equals(this.parser.tagName)) {
                return null;
            }
        }

        ResultItem item = new ResultItem();
        String prefix = null;

        // Seek to item element
        this.parser.require(XmlPullParser.START_TAG, null, this.itemTag);
        this.parseState = this.parser.nextTag();

        while (true) {
            String tagName = this.parser.tagName;

            if (this.itemTag.equals(tagName)) {
                this.parser.require(XmlPullParser.END_TAG, null, this.itemTag);
                // Moves to the next Result start tag or to </ResultSet>, which the next call
                // checks first.
                this.parseState = this.parser.nextTag();
                this.clearItem();
                return item;
            }

            if ("Cache".equals(tagName)) {
                // Cache and all its children are dropped.
                this.parser.skipSubTree();
            }
            else if ("Thumbnail".equals(tagName)) {
                // Child fields of a thumbnail get a "Thumbnail/" prefix
                if (this.parseState == XmlPullParser.START_TAG) {
                    // Thumbnail's start tag turns the prefix on and its end tag turns it off. This
                    // keeps a thumbnail Url apart from the result's own Url, which copyItemFields
                    // reads.
                    prefix = "Thumbnail/";
                }
                else {
                    prefix = null;
                }
            }
            else if (this.parseState == XmlPullParser.START_TAG) {
                // nextText leaves the parser on the field's end tag, so the nextTag at the bottom
                // of the loop moves on to the next field.
                String fieldValue = this.parser.nextText();

                if ("FileSize".equals(tagName)) {
                    try {
                        // Converts bytes to kilobytes rounded up to one decimal. Example:
                        // 1500/1024 = 1.46, times 10 is 14.6, ceil gives 15, so the value is
                        // "1.5". Non-numeric text keeps its original value.
                        double fileSize = Double.parseDouble(fieldValue);
                        fileSize = fileSize / 1024.0;
                        fileSize = Math.ceil(fileSize * 10.0) / 10.0;
                        StringBuffer sb = new StringBuffer();
                        sb.append("");
                        sb.append(fileSize);
                        fieldValue = sb.toString();
                    }
                    catch (Exception e) {
                        // ignore parse errors
                    }
                }

                if (prefix != null) {
                    StringBuffer tagSb = new StringBuffer();
                    tagSb.append(prefix);
                    tagSb.append(tagName);
                    tagName = tagSb.toString();
                }
                else {
                    // Only unprefixed names are numbered. A repeated field becomes name[count]
                    // when nextIndex returns more than 1.
                    int count = this.nextIndex(tagName);
                    if (count > 1) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(tagName);
                        sb.append("[");
                        sb.append(count);
                        sb.append("]");
                        tagName = sb.toString();
                    }
                }

                if (this.shouldStore(tagName)) {
                    item.fields.put(tagName, fieldValue);
                }
            }

            this.parseState = this.parser.nextTag();
        }
    }

    /**
     * Url takes precedence, and ClickUrl is used only when Url is absent.
     */
    public final void copyItemFields(Hashtable srcFields, Hashtable dstFields) {
        String title = (String) srcFields.get("Title");
        if (title != null) {
            dstFields.put("title", title);
        }

        String url = (String) srcFields.get("Url");
        if (url != null) {
            dstFields.put("url", url);
        }
        else {
            String clickUrl = (String) srcFields.get("ClickUrl");
            if (clickUrl != null) {
                dstFields.put("url", clickUrl);
            }
        }

        String summary = (String) srcFields.get("Summary");
        if (summary != null) {
            dstFields.put("abstract", summary);
        }
    }

    public final void copyFieldsFromMap(Hashtable srcFields, Hashtable dstFields) {
        this.copyItemFields(srcFields, dstFields);
    }

    /**
     * The country setting is resolved to a code, lowercased and checked against countryCodes. An
     * unlisted code becomes "us".
     */
    public final String expandUrl(String url) {
        String baseExpanded = super.expandUrl(url);
        String countryName = Settings.getCountry();
        String countryCode = LocationService.getInstance().resolveCountry(countryName).toLowerCase();
        countryCode = this.matchCountryCode(countryCode);

        if (baseExpanded.indexOf("{region}") != -1) {
            baseExpanded = StringMaps.replaceParam(baseExpanded, "{region}", countryCode, true);
        }

        return baseExpanded;
    }

    /**
     * Example: "DE" returns "de", and "jp" is not listed, so it returns "us".
     */
    private String matchCountryCode(String code) {
        int i = 0;
        while (i < this.countryCodes.length) {
            if (this.countryCodes[i].equalsIgnoreCase(code)) {
                return this.countryCodes[i];
            }
            ++i;
        }
        return "us";
    }
}
