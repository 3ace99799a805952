/*
 * Builds a tree of layout nodes that are sized, measured, painted and searched by recursion.
 * Children sit in a Vector kept in ascending priority order by addChild. The paint, layout,
 * measure, search and key loops walk up to childCount, which only addChild increments. A child is
 * painted only when NodeMatcher.matchesTokens accepts its key against the parent's and its
 * visibility equals the parent's or is 2. paint and paintAt walk children from last to first and
 * stop after a type-109 child. -69 marks an unset colour, margin, weight or anchor, and paint,
 * paintAt and layout synchronize on the node so a layout pass and a paint pass of one node do not
 * interleave.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.NokiaSearch;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Element {
    /**
     * Type 109 children end a paint pass and are the only children resolveValue consults.
     */
    public int type;
    /**
     * Compared through NodeMatcher.matchesTokens with the parent's key in paint and with the
     * search key in findChild; defaults to "ds".
     */
    public String key;
    public String fallbackKey;
    public Vector children;
    /**
     * Counted apart from children.size(): addChild increments it but insertChild does not, and
     * most traversal loops stop at this count.
     */
    public int childCount;
    public int height;
    public int width;
    public int depth;
    public String label;
    public String hint;
    public int marginLeft;
    public int weight;
    public int backgroundColor;
    public double scaleX;
    public double scaleY;
    public double innerWidth;
    public double innerHeight;
    public int offsetX;
    public int offsetY;
    /**
     * 0 counts only in unfocused measuring, 1 only in focused measuring, and 2 in both; a child at
     * 2 paints under a parent of any visibility.
     */
    public int visibility;
    /**
     * Sort key for addChild; changing it later does not move a child already added.
     */
    public int priority;
    public boolean visible;
    public boolean enabled;
    public String url;
    public int index;
    public int flags;
    public Image image;
    public int anchor;
    public String action;
    public String text;
    public String title;
    /**
     * Returned by findNode when the search below finds nothing.
     */
    public Element defaultNode;
    public Element leftNode;
    public Element rightNode;
    public int spacing;
    public int contentSize;
    /**
     * Result of the first resolveValue search, or -69 when no child supplied one.
     */
    private int cachedValue;
    /**
     * Set once the resolveValue search has run; no shown code clears it.
     */
    public boolean resolved;
    public String attributes;
    public boolean dirty;
    public boolean hidden;
    public int revision;
    /** Alignment 0 left/top, 1 right/bottom, 2 centre; padding; top: y below the earlier siblings (layout). */
    public int halign, valign, focusColor = -69, padH, padV, top;
    public String behaviourUrl, primaryContent, secondaryContent;
    public boolean delayed, sendLog;
    public Element headerLabel, footerLabel; // next-page and previous-page links of a template
    
    public Element(final int type) {
        this.depth = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.childCount = 0;
        // paint skips the background fill while backgroundColor holds -69.
        this.marginLeft = -69;
        this.weight = -69;
        this.url = null;
        this.index = -1;
        this.flags = 0;
        this.image = null;
        this.anchor = -69;
        this.action = null;
        this.text = null;
        this.title = null;
        this.defaultNode = null;
        this.leftNode = null;
        this.rightNode = null;
        this.cachedValue = -69;
        this.attributes = null;
        this.dirty = false;
        this.revision = -1;
        this.type = type;
        this.backgroundColor = -69;
        this.children = new Vector();
        this.height = 0;
        this.width = 0;
        this.label = "";
        this.visible = true;
        this.enabled = false;
        this.priority = 0;
        this.innerHeight = 0.0;
        this.innerWidth = 0.0;
        this.visibility = 2;
        this.scaleX = 0.0;
        this.scaleY = 0.0;
        this.key = "ds";
        this.fallbackKey = this.key;
    }
    
    public boolean isVisible() {
        return this.visible;
    }
    
    /**
     * Reaches the whole subtree, unlike setKeyIfPresent, which changes only this node.
     */
    public final void setKey(final String key) {
        this.key = key;
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.getChild(i).setKey(key);
        }
    }
    
    public final void setPriority(final int priority) {
        // -1 leaves the priority unchanged, so copyFrom keeps the target's priority when the
        // source holds -1.
        if (priority != -1) {
            this.priority = priority;
        }
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            this.getChild(i).setEnabled(enabled);
        }
    }
    
    // -69 marks an unset value; the first resolved child value is cached
    public final int resolveValue(final boolean resolved, final boolean focused) {
        // With resolved false, the background colour is returned without any search.
        if (resolved) {
            // The search runs only once; later calls reuse cachedValue even if children change.
            if (!this.resolved) {
                for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
                    // Takes the first type-109 child in order with visibility 1 when focused, or 0
                    // otherwise, whose own value is not -69; a child at visibility 2 is never
                    // chosen.
                    if (focused) {
                        if (this.getChild(i).type == 109 && this.getChild(i).visibility == 1 && this.getChild(i).resolveValue(true, focused) != -69) {
                            this.cachedValue = this.getChild(i).resolveValue(true, focused);
                            break;
                        }
                    }
                    else if (this.getChild(i).type == 109 && this.getChild(i).visibility == 0 && this.getChild(i).resolveValue(true, focused) != -69) {
                        this.cachedValue = this.getChild(i).resolveValue(true, focused);
                        break;
                    }
                }
                // The flag covers both focused values, so a later call with the other focused
                // value still gets what the first call cached.
                this.resolved = true;
            }
            if (this.cachedValue != -69) {
                return this.cachedValue;
            }
        }
        // Fallback when no search ran or no child value was found; this is -69 if no background
        // was set.
        return this.backgroundColor;
    }
    
    public final void setKeyIfPresent(final String key) {
        if (key != null) {
            this.key = key;
        }
    }
    
    public void setLabel(final String label) {
        if (label != null) {
            this.label = label;
        }
    }
    
    public final void setHint(final String hint) {
        if (hint != null) {
            this.hint = hint;
        }
    }
    
    /**
     * layout reads these as percentages of width and height, while measureExtent adds the
     * truncated scaleY to a child's extent.
     */
    public final void setScale(final int scaleX, final int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
    
    public int measure() {
        return this.measureExtent(false);
    }
    
    public final void setSize(final int width, final int height) {
        // Change bits for onResize: width 100 to 120 with height 50 kept gives 1, and a change to
        // 120x60 gives 3; children are notified even when the bits are 0.
        int widthBit = 0;
        if (this.width != width) {
            widthBit = 1;
        }
        int heightBit;
        if (this.height != height) {
            heightBit = 2;
        }
        else {
            heightBit = 0;
        }
        this.width = width;
        this.height = height;
        this.updateChildren(widthBit + heightBit);
    }
    
    public final int getChildCount() {
        if (this.children == null) {
            return 0;
        }
        return this.children.size();
    }
    
    public final Element getChild(final int index) {
        return (Element)this.children.elementAt(index);
    }
    
    // Keeps children ordered by ascending priority
    public final void addChild(final Element element) {
        // A new child goes before the first one with a strictly greater priority, so equal
        // priorities keep arrival order: with 0,2,2 a new 2 goes last and a new 1 goes to index 1.
        final int childCount = this.getChildCount();
        final int priority = element.priority;
        for (int i = 0; i < childCount; ++i) {
            if (priority < this.getChild(i).priority) {
                this.insertChild(element, i);
                ++this.childCount;
                return;
            }
        }
        this.children.addElement(element);
        ++this.childCount;
    }
    
    /**
     * Does not update childCount, so a child added only this way is skipped by loops bounded by
     * childCount.
     */
    public final void insertChild(final Element element, final int index) {
        this.children.insertElementAt(element, index);
    }
    
    public void paint(final Graphics graphics) {
        // The caller's colour is saved and restored around the background fill and the child
        // painting.
        final int color = graphics.getColor();
        synchronized (this) {
            if (this.backgroundColor != -69) {
                graphics.setColor(this.backgroundColor);
                graphics.fillRoundRect(0, 0, this.width, this.height, 5, 5);
            }
            // Runs from the last child down, so higher priorities are considered first, and
            // children before a painted type-109 child are not painted.
            for (int i = this.childCount - 1; i >= 0; --i) {
                if (NodeMatcher.matchesTokens(this.getChild(i).key, this.key)) {
                    if (this.visibility == this.getChild(i).visibility || 2 == this.getChild(i).visibility) {
                        this.getChild(i).paint(graphics);
                        if (this.getChild(i).type == 109) {
                            break;
                        }
                    }
                }
            }
        }
        graphics.setColor(color);
    }
    
    public void paintAt(final int x, final int y, final boolean focused, final Graphics graphics) {
        synchronized (this) {
            for (int i = this.childCount - 1; i >= 0; --i) {
                if (NodeMatcher.matchesTokens(this.getChild(i).key, this.key)) {
                    if (this.visibility == this.getChild(i).visibility || 2 == this.getChild(i).visibility) {
                        // TextBlock children get the position and focus flag; other children are
                        // painted without them.
                        if (this.getChild(i) instanceof TextBlock) {
                            this.getChild(i).paintAt(x, y, focused, graphics);
                        }
                        else {
                            this.getChild(i).paint(graphics);
                        }
                        if (this.getChild(i).type == 109) {
                            // Ends at the first painted type-109 child, like paint's break, but
                            // the colour is not saved or restored here.
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public final void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    
    public int getOffsetX() {
        return this.offsetX;
    }
    
    public int getOffsetY() {
        return this.offsetY;
    }
    
    public final int getScaleX() {
        return (int)this.scaleX;
    }
    
    public final int getScaleY() {
        return (int)this.scaleY;
    }
    
    public void layout() {
        synchronized (this) {
            // The product is truncated before dividing by 100: width 240 and scaleX 27 give
            // 6480/100 = 64.
            this.innerWidth = (int)(this.width * this.scaleX) / 100;
            this.innerHeight = (int)(this.height * this.scaleY) / 100;
            for (int i = 0; i < this.childCount; ++i) {
                // Each child gets this node's full size, which runs onResize down its subtree
                // through setSize.
                this.getChild(i).setSize(this.width, this.height);
                // top is the previous sibling's unfocused extent alone, not a running sum:
                // siblings with extents 20 and 30 give the third child top 30.
                this.getChild(i).top = (i == 0) ? 0 : this.getChild(i - 1).measureExtent(false);
                this.getChild(i).layout();
            }
        }
    }
    
    /**
     * Offers the key to the children in order and stops at the first that takes it; a node without
     * children returns false.
     */
    public boolean dispatchKey(final SearchMIDlet midlet, final int key) {
        for (int i = 0; i < this.childCount; ++i) {
            if (this.getChild(i).dispatchKey(midlet, key)) {
                return true;
            }
        }
        return false;
    }
    
    public int measureExtent(final boolean focused) {
        int extent = 0;
        for (int i = 0; i < this.childCount; ++i) {
            switch (this.getChild(i).visibility) {
                case 0: {
                    if (focused) {
                        continue;
                    }
                    break;
                }
                case 1: {
                    if (!focused) {
                        continue;
                    }
                    break;
                }
            }
            final int childExtent = this.getChild(i).measureExtent(focused);
            final int scaleY = this.getChild(i).getScaleY();
            int growth = 0;
            if (i == 0) {
                // The result is the largest scaleY plus extent among the counted children, not
                // their sum: 30, 50, 40 give 30, then a growth of 20 to 50, and -10 is ignored, so
                // 50.
                extent += scaleY + childExtent;
            }
            else {
                // If child 0 is skipped, the next counted child enters here with extent 0, which
                // gives the same maximum.
                growth = scaleY + childExtent - extent;
            }
            if (growth > 0) {
                extent += growth;
            }
        }
        // A negative value from child 0 can leave the extent below zero; it is clamped here.
        if (extent < 0) {
            extent = 0;
        }
        return extent;
    }
    
    /**
     * Copies settings but not children, type, text, title, image or depth; the key, label, hint
     * and priority setters keep this node's value on null or -1, and setEnabled and setSize reach
     * this node's own children.
     */
    public void copyFrom(final Element element) {
        this.backgroundColor = element.backgroundColor;
        this.marginLeft = element.marginLeft;
        this.weight = element.weight;
        this.fallbackKey = element.fallbackKey;
        this.setKeyIfPresent(element.key);
        this.url = element.url;
        this.visibility = element.visibility;
        this.setPriority(element.priority);
        this.setEnabled(element.enabled);
        this.visible = element.isVisible();
        this.setSize(element.width, element.height);
        this.setOffset(element.getOffsetX(), element.getOffsetY());
        this.setScale(element.getScaleX(), element.getScaleY());
        this.setLabel(element.label);
        this.setHint(element.hint);
        this.flags = element.flags;
        this.index = element.index;
        this.action = element.action;
        this.hidden = element.hidden;
        this.spacing = element.spacing;
        // Takes the source's computed maximum height, not its contentSize field.
        this.contentSize = element.getMaxHeight();
        this.weight = element.weight;
        this.attributes = element.attributes;
        this.dirty = element.dirty;
        this.halign = element.halign;
        this.valign = element.valign;
        this.padH = element.padH;
        this.padV = element.padV;
        this.focusColor = element.focusColor;
        this.behaviourUrl = element.behaviourUrl;
    }
    
    /**
     * Each child's onResize runs before its own children are updated, so a parent is notified
     * before its descendants.
     */
    private void updateChildren(final int flags) {
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            this.getChild(i).onResize(flags);
            if (this.getChild(i).getChildCount() > 0) {
                this.getChild(i).updateChildren(flags);
            }
        }
    }
    
    /**
     * Empty hook; flags carry the width and height bits from setSize.
     */
    public void onResize(final int flags) {
    }
    
    public final void loadImage(final String address) {
        if (address == null) {
            return;
        }
        try {
            // An http prefix on the resolved address loads through ImageLoader; anything else is
            // read as a resource with Image.createImage.
            final String url = new NokiaSearch().resolveUrl(address);
            if (url.startsWith("http")) {
                this.image = ImageLoader.load(url);
                return;
            }
            this.image = Image.createImage(url);
        }
        catch (Exception ex) {
            // On any exception the trace is printed and image keeps its previous value.
            ex.printStackTrace();
        }
    }
    
    public final String getText(final String key) {
        final Element child;
        // With no match, this node's own text is returned; otherwise the match searches again with
        // an empty key until nothing matches and returns that node's text.
        if ((child = this.findChild(key)) == null) {
            return this.text;
        }
        return child.getText("");
    }
    
    public final Element findChild(final String key) {
        Element child = null;
        // Depth-first from the last child: a matching child is returned before its subtree is
        // searched, and after a full loop child holds the last subtree result, null, so no match
        // returns null.
        for (int i = this.childCount - 1; i >= 0; --i) {
            if (NodeMatcher.matchesTokens(key, (child = this.getChild(i)).key)) {
                return child;
            }
            if ((child = child.findChild(key)) != null) {
                return child;
            }
        }
        return child;
    }
    
    public final Element findNode(final String key) {
        final Element child;
        // Falls back first to the match's own search, which returns its defaultNode when empty,
        // then to this node's defaultNode.
        if ((child = this.findChild(key)) == null) {
            return this.defaultNode;
        }
        final Element node;
        if ((node = child.findNode("")) == null) {
            return this.defaultNode;
        }
        return node;
    }
    
    /**
     * A plain Element adds nothing itself, so a tree of plain Elements yields 0; only subclass
     * overrides raise it.
     */
    public int getMaxHeight() {
        int maxHeight = 0;
        final int childCount = this.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            if (this.getChild(i).getMaxHeight() > maxHeight) {
                maxHeight = this.getChild(i).getMaxHeight();
            }
        }
        return maxHeight;
    }
    
    /**
     * True if any child has sendLog set or any descendant reports dirty; the element's own dirty field is not consulted.
     */
    public boolean isDirty() {
        boolean anyDirty = false;
        final int childCount = this.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            if (this.getChild(i).sendLog || this.getChild(i).isDirty()) {
                anyDirty = true;
            }
        }
        return anyDirty;
    }
    
    /**
     * Passes the call to every child; in this class a leaf does nothing.
     */
    public void refresh() {
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            this.getChild(i).refresh();
        }
    }
    
    public final void reportTracking(final Hashtable hashtable, final String pluginUid) {
        // Writes into the caller's table and replaces existing entries with these keys; Hashtable
        // rejects null values, so a null pluginUid or helper result throws NullPointerException
        // before sending.
        hashtable.put("country", DeviceInfo.getCountry());
        hashtable.put("ordnum", getOrderId());
        hashtable.put("pluginuid", pluginUid);
        hashtable.put("phoneid", DeviceInfo.getPhoneId());
        hashtable.put("APPVERSION", SearchMIDlet.getAppVersion());
        new HttpRequest().send(hashtable, false);
    }
    
    /**
     * An attribute string without ':' is returned whole, whatever key is asked for. Otherwise it
     * is parsed as comma-separated key:value pairs, and defaultValue is returned when the key is absent.
     */
    public final String getAttribute(final String defaultValue, final String key) {
        if (this.attributes != null) {
            if (this.attributes.indexOf(":") == -1) {
                return this.attributes;
            }
            final Hashtable pairs = StringMaps.parse(this.attributes, ",", ":");
            if (pairs.containsKey(key)) {
                return (String)pairs.get(key);
            }
        }
        return defaultValue;
    }
    
    public static String getOrderId() {
        final ResultItem current;
        // The current item's number as a decimal string, or "-1" when ItemHelper has no current
        // item.
        if ((current = ItemHelper.current()) != null) {
            return new StringBuffer().append("").append(current.number).toString();
        }
        return "-1";
    }
    
    /** The a1 flag; a format string holds key:value pairs that getAttribute reads back. */
    public final void setForeground(final boolean foreground) { this.setEnabled(foreground); }
    /**
     * A null format keeps the current attributes.
     */
    public final void setFormat(final String format) { if (format != null) { this.attributes = format; } }
    public final void setPadding(final int h, final int v) { this.padH = h; this.padV = v; }
    /**
     * Keeps the height; a changed width sends flag 1 to the children's onResize.
     */
    public final void setWidth(final int width) { this.setSize(width, this.height); }
    
    /**
     * Gives the whole subtree the same depth rather than one more per level.
     */
    public final void setLevel(final int depth) {
        this.depth = depth;
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.getChild(i).setLevel(depth);
        }
    }
}
