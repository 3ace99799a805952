/*
 * Parses an XML feed whose channel and result-count extensions fill the ResultList, then returns
 * one item per item element. parseResultSetHeader stops on the first item start tag. Each nextItem
 * call reads child fields until the next item start tag, so one parser is shared across calls and
 * sits between items. finishItem marks items whose type is unset or found in the host's group
 * list. copyItemFields maps fields for display, building an address abstract in local layout mode.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

import unnamed.Logger;
import unnamed.ResultFetcher;
import unnamed.ResultItem;
import unnamed.ResultList;
import unnamed.SearchException;
import unnamed.SearchPlugin;
import unnamed.TextUtils;
import unnamed.Element;

public class NokiaSearch extends SearchPlugin {
    private static final Logger log = new Logger("Rss");
    /**
     * Used only to zero list.total at the start of each header parse.
     */
    private int resultCount;

    public NokiaSearch() {
        super("item");
        this.resultCount = 0;
    }

    public final boolean parseResultSetHeader(ResultList list, InputStream inputStream) throws SearchException, IOException {
        this.parser.setNamespace(null);
        // total starts at zero so that the per-category counts below can be summed.
        this.resultCount = 0;
        list.total = this.resultCount;

        this.results = list;
        this.parser.setInput(inputStream, null);

        String tagName = null;

        int event;
        // 1 = end of document, 2 = start tag
        while ((event = this.parser.next()) != XmlPullParser.END_DOCUMENT) {
            tagName = this.parser.tagName;
            if (event == XmlPullParser.START_TAG) {
                // Channel metadata: numRsltPp, sIndx and sId are read from this element's fields,
                // which collectFields gathers into attrs.
                if ("nsp:channelExt".equals(tagName)) {
                    Hashtable attrs = new Hashtable();
                    collectFields(this.parser, attrs);
                    String attrValue;

                    attrValue = (String) attrs.get("numRsltPp");
                    if (attrValue != null) {
                        list.resultsPerPage = Integer.parseInt(attrValue);
                    }

                    attrValue = (String) attrs.get("sIndx");
                    if (attrValue != null) {
                        list.firstResultPosition = Integer.parseInt(attrValue);
                    }

                    attrValue = (String) attrs.get("sId");
                    if (attrValue != null) {
                        this.searchId = attrValue;
                    }
                }
                else if ("nsp:mRslt".equals(tagName)) {
                    Hashtable attrs = new Hashtable();
                    collectFields(this.parser, attrs);
                    String catValue = (String) attrs.get("cat");
                    if (catValue != null) {
                        // A tot count replaces the total, and any other category adds to it.
                        // Example: categories with n=5 and n=3 give 8, and a later tot with n=20
                        // sets 20. A tot element without n makes Integer.parseInt throw
                        // NumberFormatException.
                        if (catValue.equals("tot")) {
                            list.total = Integer.parseInt((String) attrs.get("n"));
                        }
                        else {
                            String nValue = (String) attrs.get("n");
                            if (nValue != null) {
                                list.total += Integer.parseInt(nValue);
                            }
                        }
                    }
                }
                else if (this.itemTag.equals(tagName)) {
                    // Stops on the first item start tag and leaves the parser there for nextItem.
                    return true;
                }
            }
        }

        // Reaching END_DOCUMENT also reports success, so every call that does not throw returns
        // true.
        return true;
    }

    /**
     * Advances off the current item start tag and hands each child start tag to readItemField
     * until the next item start tag, which is left for the following call. END_DOCUMENT right away
     * gives null. END_DOCUMENT after some fields ends the loop, and that item is still returned.
     */
    public final ResultItem nextItem() throws SearchException, IOException {
        ResultItem item = new ResultItem();

        try {
            int event;
            if ((event = this.parser.next()) == XmlPullParser.END_DOCUMENT) {
                return null;
            }

            String fieldName = null;
            boolean done = false;

            if (event != XmlPullParser.END_DOCUMENT) {
                while (true) {
                    switch (event) {
                        case XmlPullParser.END_DOCUMENT:
                            done = true;
                            break;

                        case XmlPullParser.START_TAG:
                            fieldName = this.parser.tagName;
                            if (fieldName.equals(this.itemTag)) {
                                done = true;
                            }
                            else {
                                this.readItemField(fieldName, item);
                            }
                            break;
                    }

                    if (done) {
                        break;
                    }
                    event = this.parser.next();
                }
            }
        }
        catch (Exception e) {
            // The exception is logged first. SearchException and IOException keep their type; any
            // other exception becomes a RuntimeException.
            log.report(e);
            if (e instanceof SearchException) {
                throw (SearchException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new RuntimeException("nokiasearch type result parsing error");
        }

        this.clearItem();
        this.finishItem(item);
        return item;
    }

    /**
     * Untyped items get type "ds" and are marked. A typed item is marked only when
     * ResultFetcher.findItem locates its type in host.groupList. Otherwise it is left unmarked and
     * counted in results.resultCount.
     */
    private void finishItem(ResultItem item) {
        if (item == null) {
            return;
        }

        String itemType = (String) item.fields.get("nsp:itemExt@type");
        boolean accepted = false;

        if (itemType == null) {
            // Type is unset
            item.fields.put("nsp:itemExt@type", "ds");
            accepted = true;
        }
        else {
            Element itemNode = ResultFetcher.findItem(itemType, this.host.groupList);
            if (itemNode != null) {
                accepted = true;
            }

            if (!accepted) {
                ++this.results.resultCount;
            }
        }

        item.marked = accepted;
    }

    public final void copyItemFields(Hashtable srcFields, Hashtable dstFields) {
        String layoutMode = this.host.layoutMode;
        String localConst = TextUtils.resolveConstant("SYSTEM_LOCAL_LOCAL");

        String title = (String) srcFields.get("title");
        if (title != null) {
            dstFields.put("title", title);
        }

        // In local layout the url is the phone number. The abstract joins street, postal code and
        // city with commas, skipping absent parts and adding no leading comma after an empty part.
        // Example: str "", pCd "12345" and cty "Town" give "12345,Town". Without nsp:cAddr@str no
        // abstract is written at all.
        if (layoutMode.equals(localConst)) {
            // Local layout mode: use phone number and address
            String tel = (String) srcFields.get("nsp:tel");
            if (tel != null) {
                dstFields.put("url", tel);
            }

            String addressStr = (String) srcFields.get("nsp:cAddr@str");
            if (addressStr != null) {
                String postalCode = (String) srcFields.get("nsp:cAddr@pCd");
                if (postalCode != null) {
                    if (!addressStr.equals("")) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(addressStr);
                        sb.append(",");
                        sb.append(postalCode);
                        addressStr = sb.toString();
                    }
                    else {
                        addressStr = postalCode;
                    }
                }

                String city = (String) srcFields.get("nsp:cAddr@cty");
                if (city != null) {
                    if (!addressStr.equals("")) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(addressStr);
                        sb.append(",");
                        sb.append(city);
                        addressStr = sb.toString();
                    }
                    else {
                        addressStr = city;
                    }
                }

                dstFields.put("abstract", addressStr);
            }
        }
        else {
            // Other layouts use the item's link and description.
            String link = (String) srcFields.get("link");
            if (link != null) {
                dstFields.put("url", link);
            }

            String description = (String) srcFields.get("description");
            if (description != null) {
                dstFields.put("abstract", description);
            }
        }
    }

    public final void copyFieldsFromMap(Hashtable srcFields, Hashtable dstFields) {
        this.copyItemFields(srcFields, dstFields);
    }

    /**
     * Appends the page and index placeholders with '&', so the URL passed in must already contain
     * a query part.
     */
    public final String addPagingParams(String url) {
        StringBuffer sb = new StringBuffer(url);
        sb.append("&p={startPage}");
        sb.append("&i={startIndex}");
        return sb.toString();
    }
}
