/*
 * A type 111 link node holding the template keys for a result style, which copyMatching resolves
 * into a fresh style. On action 3 it builds a report table with fixed keys, passes it to a new
 * HttpRequest, and then opens its style on the MIDlet if the node is active.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Hashtable;

public final class SearchResultNode extends LinkNode
{
    public String titleKey;
    public String subtitleKey;
    public String iconKey;
    public String borderKey;
    public String fontKey;
    public String marginKey;
    public String alignKey;
    public String widthKey;
    public String heightKey;
    public String spacingKey;
    public String shadowKey;
    public String cornerKey;
    public String gradientKey;
    public String textKey;
    public String paddingKey;
    public String valueKey;
    public ResultStyle style;
    
    public SearchResultNode() {
        super(111);
        this.style = new ResultStyle();
    }
    
    public final boolean dispatchKey(final SearchMIDlet searchMIDlet, final int action) {
        boolean showResult = false;
        // Any other action sends nothing, opens nothing and returns false.
        if (action != 3) {
            return showResult;
        }
        final Hashtable hashtable = new Hashtable();
        hashtable.put("cmd", "result");
        hashtable.put("country", DeviceInfo.getCountry());
        // actionuid comes from attribute "4", or is empty when that attribute is absent.
        hashtable.put("actionuid", this.getAttribute("4", ""));
        hashtable.put("ordnum", Element.getOrderId());
        hashtable.put("pluginuid", searchMIDlet.getActivePlugin().uid);
        hashtable.put("phoneid", DeviceInfo.getPhoneId());
        hashtable.put("APPVERSION", SearchMIDlet.getAppVersion());
        // The request is sent before showResult runs, so it goes out even when nothing is opened.
        new HttpRequest().send(hashtable, false);
        return showResult = this.showResult(searchMIDlet);
    }
    
    private boolean showResult(final SearchMIDlet searchMIDlet) {
        boolean showResult = false;
        // An inactive node opens nothing and returns false.
        if (super.active == 0) {
            return showResult;
        }
        if (this.style != null) {
            searchMIDlet.openResult(this.style);
            return showResult = true;
        }
        return showResult;
    }
    
    public final void copyFrom(final SearchResultNode searchResultNode) {
        super.copyFrom(searchResultNode);
        this.subtitleKey = searchResultNode.subtitleKey;
        this.alignKey = searchResultNode.alignKey;
        this.heightKey = searchResultNode.heightKey;
        this.textKey = searchResultNode.textKey;
        this.cornerKey = searchResultNode.cornerKey;
        this.paddingKey = searchResultNode.paddingKey;
        this.fontKey = searchResultNode.fontKey;
        this.titleKey = searchResultNode.titleKey;
        this.valueKey = searchResultNode.valueKey;
        this.gradientKey = searchResultNode.gradientKey;
        this.widthKey = searchResultNode.widthKey;
        this.borderKey = searchResultNode.borderKey;
        this.iconKey = searchResultNode.iconKey;
        this.marginKey = searchResultNode.marginKey;
        // The style is assigned by reference, so both nodes share one ResultStyle until
        // copyMatching gives the copy a new one.
        this.style = searchResultNode.style;
        this.shadowKey = searchResultNode.shadowKey;
        this.spacingKey = searchResultNode.spacingKey;
    }
}
