/*
 * Turns a tree of view nodes into screen items, and filters such trees by a search query.
 * copyMatching walks a source tree and keeps each child whose key shares a space-separated token
 * with the query. It rebuilds each kept child under a new parent, with its templated label,
 * captions, links and style fields filled in by resolveText from a value table, constants or
 * cached resources. buildItems walks a tree and adds an lcdui item for each node type to a list
 * screen, collecting list items in the shared items vector it returns. The static helpers search a
 * tree or turn a single node into an item, and copyMatching loads images through the session given
 * to setSession.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class NodeMatcher {
    /**
     * Grows across buildItems calls and holds only the list items built for types 108 and 115;
     * nothing in this class clears it.
     */
    public Vector items;
    /**
     * Used by copyMatching to load images; setSession ignores null, so an existing session is
     * kept.
     */
    public SessionManager session;
    /**
     * Supplies resolveText with the cache key prefix and the field names it drops.
     */
    private Category searchConfig;

    public NodeMatcher(final Category searchConfig) {
        super();
        this.items = new Vector(5);
        this.searchConfig = searchConfig;
    }

    public final void setSession(final SessionManager session) {
        if (session != null) {
            this.session = session;
        }
    }
    
    /**
     * True when both strings are non-empty and are either equal or share at least one token from
     * StringMaps.tokenize split at spaces; for example "red car" and "car park" match on "car",
     * while "red" and "blue" do not. Null or empty on either side never matches.
     */
    public static boolean matchesTokens(final String first, final String second) {
        boolean matches = true;
        if (first == null || second == null || first.length() == 0 || second.length() == 0) {
            matches = false;
        }
        else {
            // Equal strings return before any tokenizing.
            if (first.equals(second)) {
                return true;
            }
            final String[] firstTokens = StringMaps.tokenize(first, ' ', true);
            final String[] secondTokens = StringMaps.tokenize(second, ' ', true);
            // Compares every pair of tokens and stops at the first equal pair, so the cost grows
            // with the product of the two token counts.
            for (int i = firstTokens.length - 1; i >= 0; --i) {
                for (int j = secondTokens.length - 1; j >= 0; --j) {
                    if (firstTokens[i].equals(secondTokens[j])) {
                        return true;
                    }
                }
            }
            matches = false;
        }
        return matches;
    }
    
    /**
     * Adds an item to baseListScreen for each child of viewNode according to its type, and
     * recurses into children of other types. The mode decides what is shown: image, link, query
     * and search-result labels only when mode is 1, text labels in any mode but 2, and lists in
     * every mode. The return value is the shared items vector, which still holds the lists from
     * earlier calls.
     */
    public final Vector buildItems(final Element viewNode, final BaseListScreen baseListScreen, final int mode) {
        for (int count = viewNode.getChildCount(), i = 0; i < count; ++i) {
            final Element child;
            final int type = (child = viewNode.getChild(i)).type;
            switch (type) {
                case 101: {
                    // The image item is built in every mode but added, with the node's flags, only
                    // when mode is 1.
                    final ImageResultItem imageResultItem = new ImageResultItem(null, null, baseListScreen, child);
                    imageResultItem.setImage(((ImageNode)child).image, false);
                    if (baseListScreen instanceof ResultScreen) {
                        imageResultItem.screen = (ResultScreen)baseListScreen;
                    }
                    if (mode == 1) {
                        imageResultItem.setFlags(child.flags);
                        baseListScreen.addItem(imageResultItem);
                        continue;
                    }
                    continue;
                }
                case 103: {
                    if (mode == 2) {
                        continue;
                    }
                    // Text headers take caption, format, attachment, flags, both values and the
                    // value from the node.
                    final HeaderLabel headerLabel = new HeaderLabel("", ((TextNode)child).caption, ((TextNode)child).format, child, baseListScreen, HeaderLabel.TEXT);
                    headerLabel.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    if (((TextNode)child).attachment != null) {
                        headerLabel.setAttachment(((TextNode)child).attachment);
                    }
                    headerLabel.setFlags(child.flags);
                    headerLabel.primaryValue = ((TextNode)child).primaryValue;
                    headerLabel.secondaryValue = ((TextNode)child).secondaryValue;
                    // This cast has no instanceof check, unlike the image case, so baseListScreen
                    // must be a ResultScreen whenever a text node appears.
                    headerLabel.screen = (ResultScreen)baseListScreen;
                    headerLabel.setValue(((TextNode)child).value);
                    baseListScreen.addItem(headerLabel);
                    continue;
                }
                case 104: {
                    // The link node is read through TextNode casts for format and attachment;
                    // unlike the text case it copies no secondary value and sets no value, and the
                    // ResultScreen cast below is again unchecked.
                    final HeaderLabel headerLabel = new HeaderLabel("", ((LinkNode)child).caption, ((TextNode)child).format, child, baseListScreen, HeaderLabel.LINK);
                    headerLabel.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    if (((TextNode)child).attachment != null) {
                        headerLabel.setAttachment(((TextNode)child).attachment);
                    }
                    headerLabel.screen = (ResultScreen)baseListScreen;
                    headerLabel.setFlags(child.flags);
                    headerLabel.primaryValue = ((TextNode)child).primaryValue;
                    if (mode == 1) {
                        baseListScreen.addItem(headerLabel);
                        continue;
                    }
                    continue;
                }
                case 108: {
                    // The list is sized from the screen's canvas.
                    final ListItem list = new ListItem(child, baseListScreen.getWidth(), baseListScreen.getHeight(), null);
                    list.setRelativeSize(child.getOffsetX(), child.getOffsetY());
                    child.refresh();
                    list.visible = child.isVisible();
                    // Every list is tracked in items, even one that is kept off the screen.
                    this.items.addElement(list);
                    // A list whose preferred content height for width 0 is 1 is not added to the
                    // screen but stays in items.
                    if (list.getPrefContentHeight(0) != 1) {
                        baseListScreen.addItem(list);
                    }
                    // The child's action and text override the parent's. A node's hidden flag
                    // counts only when that node also has an action, and it can only switch hiding
                    // on, never back off.
                    if (viewNode.action != null) {
                        list.action = viewNode.action;
                        if (viewNode.hidden) {
                            list.hidden = true;
                        }
                    }
                    if (child.action != null) {
                        list.action = child.action;
                        if (child.hidden) {
                            list.hidden = true;
                        }
                    }
                    if (viewNode.text != null) {
                        list.text = viewNode.text;
                    }
                    if (child.text != null) {
                        list.text = child.text;
                        continue;
                    }
                    continue;
                }
                case 115: {
                    // Same steps as the 108 case, but the child's spacing becomes the
                    // ScaledListItem's scale divisor.
                    final ScaledListItem list = new ScaledListItem(child, baseListScreen.getWidth(), baseListScreen.getHeight(), null, child.spacing);
                    list.setRelativeSize(child.getOffsetX(), child.getOffsetY());
                    child.refresh();
                    list.visible = child.isVisible();
                    this.items.addElement(list);
                    if (list.getPrefContentHeight(0) != 1) {
                        baseListScreen.addItem(list);
                    }
                    if (viewNode.action != null) {
                        list.action = viewNode.action;
                        if (viewNode.hidden) {
                            list.hidden = true;
                        }
                    }
                    if (child.action != null) {
                        list.action = child.action;
                        if (child.hidden) {
                            list.hidden = true;
                        }
                    }
                    if (viewNode.text != null) {
                        list.text = viewNode.text;
                    }
                    if (child.text != null) {
                        list.text = child.text;
                        continue;
                    }
                    continue;
                }
                case 110: {
                    // A kind 2 header for query handlers; the screen is linked only when it is a
                    // ResultScreen.
                    final HeaderLabel headerLabel = new HeaderLabel("", ((QueryPageHandler)child).caption, ((TextNode)child).format, child, baseListScreen, 2);
                    headerLabel.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
                    headerLabel.setFlags(child.flags);
                    if (((TextNode)child).attachment != null) {
                        headerLabel.setAttachment(((TextNode)child).attachment);
                    }
                    if (baseListScreen instanceof ResultScreen) {
                        headerLabel.screen = (ResultScreen)baseListScreen;
                    }
                    if (mode == 1) {
                        baseListScreen.addItem(headerLabel);
                        continue;
                    }
                    continue;
                }
                case 111: {
                    // A kind 3 header that, unlike the other headers, gets no layout.
                    final HeaderLabel headerLabel = new HeaderLabel("", ((SearchResultNode)child).caption, ((TextNode)child).format, child, baseListScreen, 3);
                    headerLabel.setFlags(child.flags);
                    if (((TextNode)child).attachment != null) {
                        headerLabel.setAttachment(((TextNode)child).attachment);
                    }
                    if (baseListScreen instanceof ResultScreen) {
                        headerLabel.screen = (ResultScreen)baseListScreen;
                    }
                    if (mode == 1) {
                        baseListScreen.addItem(headerLabel);
                        continue;
                    }
                    continue;
                }
                case 117: {
                    // No break follows, so after its command is registered the node's children are
                    // walked by the default branch too.
                    if (((CommandNode)child).command != null) {
                        baseListScreen.addCommand(((CommandNode)child).command);
                    }
                }
                default: {
                    // Children of other types are walked with the same screen and mode, and their
                    // lists join the same items vector.
                    this.buildItems(child, baseListScreen, mode);
                    break;
                }
            }
        }
        return this.items;
    }
    
    /**
     * Builds a centered message dialog from a node that must be a ResourceStore, taking title,
     * details, message and flags from it, and calls setMessage with the node's label last, after
     * the ResourceStore message.
     */
    public static MessageDialog createNodeItem(final Element viewNode, final BaseListScreen baseListScreen) {
        final MessageDialog messageDialog = new MessageDialog(baseListScreen, viewNode.title, viewNode);
        messageDialog.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        if (((ResourceStore)viewNode).details != null) {
            messageDialog.setDetails(((ResourceStore)viewNode).details);
        }
        if (((ResourceStore)viewNode).message != null) {
            messageDialog.setMessage(((ResourceStore)viewNode).message);
        }
        messageDialog.setFlags(viewNode.flags);
        if (baseListScreen instanceof ResultScreen) {
            messageDialog.screen = (ResultScreen)baseListScreen;
        }
        messageDialog.setMessage(viewNode.label);
        return messageDialog;
    }
    
    /**
     * Searches the whole subtree for a node of the given type. Matching nodes need at least one
     * item, except types 101, 104, 105 and 114, which count even when empty. A matching node's own
     * children are not searched.
     */
    public static boolean containsType(final Element viewNode, final int type) {
        boolean found = false;
        // The loop never stops early; found only turns true, so the result is whether any child
        // qualifies.
        for (int i = viewNode.getChildCount() - 1; i >= 0; --i) {
            final Element child = viewNode.getChild(i);
            if (child.type == type) {
                if (child.getChildCount() <= 0) {
                    if (type != 101 && type != 104 && type != 105 && type != 114) {
                        continue;
                    }
                    found = true;
                }
                else {
                    found = true;
                }
            }
            else {
                // Only children of another type are searched recursively.
                if (!containsType(child, type)) {
                    continue;
                }
                found = true;
            }
        }
        return found;
    }
    
    /**
     * Returns the first node found depth-first. For most types it needs more than one item; for
     * types 101, 104 and 105 it can have any number. A matching node that fails this check is skipped,
     * along with its subtree. Returns null when nothing is found.
     */
    public static Element findNodeOfType(final Element viewNode, final int type) {
        Element found = null;
        for (int count = viewNode.getChildCount(), i = 0; i < count; ++i) {
            final Element child;
            if ((child = viewNode.getChild(i)).type == type) {
                if (child.getChildCount() > 1) {
                    return child;
                }
                if (type == 101 || type == 104 || type == 105) {
                    return child;
                }
            }
            else {
                // Only non-matching children are descended into, and the first hit below one ends
                // the scan.
                if ((found = findNodeOfType(child, type)) != null) {
                    return found;
                }
                continue;
            }
        }
        return found;
    }
    
    /**
     * Puts a resolved label, the caption and the query key on a rebuilt node. Types 103, 104, 110
     * and 111 get resolvedLabel as label and the source's caption, with resolvedLabel in place of
     * a null caption; type 113 gets only the label; every type gets query as its key.
     */
    private static void copyAttributes(final Element target, final Element source, final String resolvedLabel, final String query) {
        final int type = target.type;
        if (type == 103 || type == 104 || type == 110 || type == 111) {
            String caption = ((TextNode)source).caption;
            ((TextNode)target).setLabel(resolvedLabel);
            if (caption == null || caption == "") {
                caption = resolvedLabel;
            }
            ((TextNode)target).setCaption(caption);
        }
        if (type == 113) {
            target.setLabel(resolvedLabel);
        }
        target.setKey(query);
    }
    
    /**
     * Rebuilds into parent only those children of viewNode whose key matches query; a non-matching
     * child is dropped with its whole subtree. Container types 109, 115 and 108 are copied, and
     * their own matching children are added to the copy by a recursive call. Other children get a
     * typed copy: when the label resolves, its fields are filled from hashtable, and otherwise a
     * fallback copy keeps the unresolved fields. The recursive calls reenter the same lock on
     * this.
     */
    public final void copyMatching(final Element viewNode, final Element parent, final Hashtable hashtable, final String query, final boolean loadImages) {
        synchronized (this) {
            final int count = viewNode.getChildCount();
            for (int i = 0; i < count; ++i) {
                final Element child;
                // A child with a null or empty key never matches.
                if (matchesTokens((child = viewNode.getChild(i)).key, query)) {
                    Element copy;
                    if (child.type == 109) {
                        copy = new Element(109);
                        copy.copyFrom(child);
                        this.copyMatching(child, copy, hashtable, query, loadImages);
                        // When both nodes are type 109, the outer node takes the child's resolved
                        // value after the child's recursion; with several such children the last
                        // one wins.
                        if (viewNode.type == 109) {
                            viewNode.resolved = child.resolved;
                        }
                        parent.addChild(copy);
                    }
                    else if (child.type == 115) {
                        copy = new Element(115);
                        copy.copyFrom(child);
                        this.copyMatching(child, copy, hashtable, query, loadImages);
                        parent.addChild(copy);
                    }
                    else if (child.type == 108) {
                        copy = new Element(108);
                        copy.copyFrom(child);
                        this.copyMatching(child, copy, hashtable, query, loadImages);
                        parent.addChild(copy);
                    }
                    else {
                        String resolvedLabel;
                        // A null result means no quoted part of the label resolved, which sends
                        // the child to the fallback branches below.
                        if ((resolvedLabel = this.resolveText(child.label, hashtable, true)) != null) {
                            Element result;
                            if (child.type == 103) {
                                final ItemGroup itemGroup = new ItemGroup();
                                itemGroup.copyFrom((ItemGroup)child);
                                copyAttributes(itemGroup, child, resolvedLabel, query);
                                result = itemGroup;
                            }
                            else if (child.type == 104) {
                                final LinkNode linkNode = new LinkNode();
                                linkNode.copyFrom((LinkNode)child);
                                copyAttributes(linkNode, child, resolvedLabel, query);
                                // Target and the two extra parameters resolve with keepSpaces off,
                                // so a lone space part is dropped rather than kept.
                                linkNode.setTarget(this.resolveText(linkNode.targetParam, hashtable, false));
                                linkNode.fallbackParam = this.resolveText(linkNode.fallbackParamKey, hashtable, false);
                                linkNode.extraParam = this.resolveText(linkNode.extraParamKey, hashtable, false);
                                result = linkNode;
                            }
                            else if (child.type == 110) {
                                final QueryPageHandler queryPageHandler = new QueryPageHandler();
                                queryPageHandler.copyFrom((QueryPageHandler)child);
                                copyAttributes(queryPageHandler, child, resolvedLabel, query);
                                result = queryPageHandler;
                            }
                            else if (child.type == 105) {
                                result = new ImageNode();
                                ((ImageNode)child).loadImages = loadImages;
                                ((ImageNode)result).copyFrom((ImageNode)child);
                                // Loading goes through session, so setSession must have been
                                // called; it is skipped when the copy already has an image.
                                if (((ImageNode)result).image == null && loadImages) {
                                    this.session.loadImage(resolvedLabel, (ImageNode)result, false);
                                }
                                ((ImageNode)result).setSource(this.resolveText(((ImageNode)result).sourceTemplate, hashtable, true));
                                // The label is resolved again from the copy's own label instead of
                                // using resolvedLabel.
                                result.setLabel(this.resolveText(result.label, hashtable, true));
                                ((ImageNode)result).setLink(this.resolveText(((ImageNode)result).linkTemplate, hashtable, false));
                                ((ImageNode)result).parameter = this.resolveText(((ImageNode)result).parameter, hashtable, false);
                            }
                            else if (child.type == 111) {
                                final SearchResultNode searchResultNode = new SearchResultNode();
                                searchResultNode.copyFrom((SearchResultNode)child);
                                copyAttributes(searchResultNode, child, resolvedLabel, query);
                                // A fresh ResultStyle replaces the one copyFrom shares with the
                                // source, so the source's style is left untouched.
                                final ResultStyle style = new ResultStyle();
                                // Each style field is resolved with keepSpaces on; a key that
                                // resolves to nothing leaves its field null, and align, padding
                                // and value are set through setters.
                                style.title = this.resolveText(searchResultNode.titleKey, hashtable, true);
                                style.subtitle = this.resolveText(searchResultNode.subtitleKey, hashtable, true);
                                style.icon = this.resolveText(searchResultNode.iconKey, hashtable, true);
                                style.border = this.resolveText(searchResultNode.borderKey, hashtable, true);
                                style.font = this.resolveText(searchResultNode.fontKey, hashtable, true);
                                style.margin = this.resolveText(searchResultNode.marginKey, hashtable, true);
                                style.setAlign(this.resolveText(searchResultNode.alignKey, hashtable, true));
                                style.width = this.resolveText(searchResultNode.widthKey, hashtable, true);
                                style.height = this.resolveText(searchResultNode.heightKey, hashtable, true);
                                style.spacing = this.resolveText(searchResultNode.spacingKey, hashtable, true);
                                style.shadow = this.resolveText(searchResultNode.shadowKey, hashtable, true);
                                style.corner = this.resolveText(searchResultNode.cornerKey, hashtable, true);
                                style.gradient = this.resolveText(searchResultNode.gradientKey, hashtable, true);
                                style.text = this.resolveText(searchResultNode.textKey, hashtable, true);
                                style.setPadding(this.resolveText(searchResultNode.paddingKey, hashtable, true));
                                style.setValue(this.resolveText(searchResultNode.valueKey, hashtable, true));
                                searchResultNode.style = style;
                                result = searchResultNode;
                            }
                            else if (child.type == 113) {
                                final ResourceStore resourceStore = new ResourceStore();
                                resourceStore.copyFrom(child);
                                copyAttributes(resourceStore, child, resolvedLabel, query);
                                result = resourceStore;
                            }
                            else {
                                // Types with no branch here, including 101, are skipped when their
                                // label resolves.
                                if (child.type != 117) {
                                    continue;
                                }
                                final CommandNode commandNode = new CommandNode();
                                commandNode.copyFrom(child);
                                final String address = commandNode.command.address;
                                String resolvedKey = null;
                                if (address != null) {
                                    resolvedKey = this.resolveText(address, hashtable, false);
                                }
                                // Falls back to the raw address when it resolves to nothing.
                                commandNode.command.resolvedAddress = (resolvedKey != null) ? resolvedKey : address;
                                copyAttributes(commandNode, child, resolvedLabel, query);
                                result = commandNode;
                            }
                            parent.addChild(result);
                        }
                        else if (child.type == 101) {
                            final ImageNode imageNode = new ImageNode();
                            imageNode.copyFrom((ImageNode)child);
                            copyAttributes(imageNode, child, resolvedLabel, query);
                            parent.addChild(imageNode);
                        }
                        else if (child.type == 103) {
                            // Copied without copyAttributes, so the group keeps the source's
                            // label, caption and key.
                            final ItemGroup itemGroup = new ItemGroup();
                            itemGroup.copyFrom((ItemGroup)child);
                            parent.addChild(itemGroup);
                        }
                        else if (child.type == 104) {
                            final LinkNode linkNode = new LinkNode();
                            linkNode.copyFrom((LinkNode)child);
                            // Label and caption both come from the link's own caption, and, unlike
                            // the resolved branch, the fallback and extra parameters are not
                            // resolved.
                            copyAttributes(linkNode, child, linkNode.caption, query);
                            linkNode.setTarget(this.resolveText(linkNode.targetParam, hashtable, false));
                            parent.addChild(linkNode);
                        }
                        else if (child.type == 110) {
                            final TextNode textNode = (TextNode)child;
                            // Built without copyFrom, so the handler carries only the source
                            // caption, as both label and caption, plus query as its key.
                            final QueryPageHandler queryPageHandler = new QueryPageHandler();
                            copyAttributes(queryPageHandler, child, textNode.caption, query);
                            parent.addChild(queryPageHandler);
                        }
                        else if (child.type == 113) {
                            final ResourceStore resourceStore = new ResourceStore();
                            resourceStore.copyFrom(child);
                            copyAttributes(resourceStore, child, resolvedLabel, query);
                            parent.addChild(resourceStore);
                        }
                        else {
                            // Types 105, 111 and any other type without a branch are dropped here.
                            if (child.type != 117) {
                                continue;
                            }
                            final CommandNode commandNode = new CommandNode();
                            commandNode.copyFrom(child);
                            final String address = commandNode.command.address;
                            String resolvedKey = null;
                            if (address != null) {
                                resolvedKey = this.resolveText(address, hashtable, false);
                            }
                            commandNode.command.resolvedAddress = (resolvedKey != null) ? resolvedKey : address;
                            copyAttributes(commandNode, child, resolvedLabel, query);
                            parent.addChild(commandNode);
                        }
                    }
                }
            }
        }
    }
    
    // Replaces each quoted part with its value from the table, a constant or the cache; null when nothing was replaced.
    private String resolveText(final String str, final Hashtable hashtable, final boolean keepSpaces) {
        String result;
        // Null or empty input gives null.
        if (str == null || str.equals("")) {
            result = null;
        }
        else {
            result = null;
            final StringBuffer sb = new StringBuffer();
            boolean found = false;
            // Splits at single quotes; each trimmed part is tried as a table key, then as a
            // constant, then as a cached resource.
            final String[] parts = StringMaps.split(str, '\'');
            for (int i = 0; i < parts.length; ++i) {
                final Object value;
                if ((value = hashtable.get(parts[i].trim())) != null) {
                    // A blank value adds nothing; with keepSpaces the following part is skipped
                    // too, so the separator after an empty field disappears with it.
                    if (value.equals("") || value.equals(" ")) {
                        if (keepSpaces) {
                            ++i;
                        }
                        continue;
                    }
                    else {
                        sb.append(value);
                    }
                }
                else {
                    if (value != null) {
                        continue;
                    }
                    final String constant;
                    if ((constant = TextUtils.lookup(parts[i].trim())) == null) {
                        final String cached;
                        // The cache key is searchConfig.cachePrefix followed by the trimmed part;
                        // empty cached text falls through to the checks below.
                        if ((cached = Resources.getInstance().get(new StringBuffer().append(this.searchConfig.cachePrefix).append(parts[i].trim()).toString())) != null && !cached.equals("")) {
                            sb.append(cached);
                            found = true;
                            continue;
                        }
                        // With keepSpaces a lone space part is kept as a separator; without it,
                        // that part is dropped by the next check.
                        if (parts[i].equals(" ") && keepSpaces) {
                            sb.append(parts[i]);
                            continue;
                        }
                        if (parts[i].equals("") || parts[i].equals(" ")) {
                            continue;
                        }
                        // An item with no rank (fallback items, types ranked apart) drops the rank name
                        // and, as for a blank value, the part after it.
                        if (parts[i].trim().startsWith("SYSTEM_INDEXING_")) {
                            if (keepSpaces) {
                                ++i;
                            }
                            continue;
                        }
                        // A part listed in searchConfig.fields that found no value is dropped.
                        if (this.searchConfig.fields.indexOf(parts[i].trim()) >= 0) {
                            continue;
                        }
                        // Any other part is kept as it is but does not count as resolved.
                        sb.append(parts[i]);
                        continue;
                    }
                    else {
                        sb.append(constant);
                    }
                }
                // Reached only for a table value or a constant; these and a cached text are the only
                // parts that make the result non-null.
                found = true;
            }
            // For example, if the only resolvable part maps to "Dune", the result is "Dune" with
            // the kept literal parts around it; if no part resolves, the gathered literal text is
            // discarded and null is returned.
            if (found) {
                result = sb.toString();
            }
        }
        return result;
    }
    
    /**
     * Appends one plain Form item for a node: the caption string for types 103, 104, 110 and 111,
     * an image for type 101, a PercentItem for type 116, and nothing for other types.
     */
    public static void appendNode(final Form form, final Element viewNode) {
        final int type = viewNode.type;
        if (type == 110 || type == 111 || type == 104 || type == 103) {
            form.append(((TextNode)viewNode).caption);
        }
        else if (type == 101) {
            // An image node without an image adds nothing.
            if (((ImageNode)viewNode).image == null) {
                return;
            }
            form.append(Image.createImage(((ImageNode)viewNode).image));
        }
        else if (type == 116) {
            final PercentNode percentNode = (PercentNode)viewNode;
            // A percent node with no entries adds nothing.
            if (percentNode.getEntries().length == 0) {
                return;
            }
            final PercentItem percentItem = new PercentItem(null, viewNode);
            // The preferred size is a share of the form; a 240-pixel-wide form with widthPercent
            // 50 gives 240 * 50 / 100 = 120, with integer division rounding down.
            percentItem.setPreferredSize(form.getWidth() * percentNode.widthPercent / 100, form.getHeight() * percentNode.heightPercent / 100);
            form.append(percentItem);
        }
    }
}
