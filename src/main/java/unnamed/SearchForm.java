/*
 * Builds a search screen from the children of a Category's root element and reacts to the commands
 * issued on it. The constructor calls buildItems, which turns each child into a choice group, text
 * field, header button, navigation button, image item or text block, and keeps text fields, image
 * items and choice groups in vectors. Form and item commands arrive at the two commandAction
 * methods, which suppress repeats for up to ten seconds and then navigate through the midlet, call
 * submitSearch or dispatch keys to header nodes. submitSearch first lets loadResults parse group
 * and entry lists from the category markup, then reads the text fields through readFields and
 * starts a search or opens a link. saveFormState and restoreFormState write and read field text
 * and choice selections in form item order, so the two must stay in step.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The form is its own command listener and item state listener, the item command listener of its
 * buttons and image items, and the listener of each image item it builds.
 */
public final class SearchForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener, MediaListener, StateListener {

    /**
     * Only read in the constructor; when true the provider title gets the state version appended,
     * so a title T with version 1.5 becomes "T (v1.5)".
     */
    private boolean showVersion = false;
    /**
     * Created when the first SearchItem is met and holds the TextFields in the order their
     * SearchItems appear among the root's children; readFields relies on that order to pair fields
     * with items by counting.
     */
    private Vector textFields;
    /**
     * Recreated by each buildItems call; holds the ListItems built for visible type-108 elements,
     * which refreshMedia walks.
     */
    private Vector imageItems;
    /**
     * Filled together with choiceItems, so index i of both vectors refers to the same
     * CategoryEntry and its ChoiceGroup.
     */
    private Vector choiceGroups;
    private Command searchCommand;
    private Command reloadCommand;
    private Command refreshItemCommand;
    private Command closeCommand;
    private Command helpCommand;
    private Command searchItemCommand;
    private Command viewCommand;
    private SearchMIDlet midlet;
    public Category state;
    private Vector choiceItems;
    /**
     * Strings read from the text fields by the latest readFields call, in field order; stays null
     * until a form with at least one SearchItem has been read.
     */
    public Vector values;
    private Command selectCommand;
    /**
     * Item commands attached to header buttons according to the mapped code of their element;
     * commandAction(Command, Item) answers them by dispatching keys on the header's node.
     */
    private Command infoCommand =
            new Command(Resources.getInstance().getString(117, null), Command.ITEM, 0);
    private Command callCommand =
            new Command(Resources.getInstance().getString(112, null), Command.ITEM, 0);
    private Command mapCommand =
            new Command(Resources.getInstance().getString(110, null), Command.ITEM, 0);
    /**
     * Hashes of the last item command and its item; while both match an incoming call,
     * commandAction(Command, Item) returns early. A watcher thread zeroes them later.
     */
    private int lastItemCommandHash;
    private int lastItemHash;
    /**
     * Same record for form-level commands and the screen they came from, used by
     * commandAction(Command, Displayable).
     */
    private int lastCommandHash;
    private int lastDisplayableHash;
    /**
     * Latest watcher thread started by commandAction(Command, Displayable); an older watcher only
     * zeroes the hashes if it is still this one, so it cannot end the suppression that a newer
     * command set up.
     */
    private Thread watcher;

    // Button that opens its navigation item when activated.
    private final class NavigationButton extends StringItem {
        /**
         * Set only for kind-103 navigation items; on buttons of other kinds activate does nothing.
         */
        public NavigationItem navItem;

        NavigationButton(String label, String text, int appearanceMode) {
            super(label, text, appearanceMode);
        }

        /**
         * Called from commandAction when selectCommand fires on this button, after loadResults has
         * run.
         */
        public final void activate() {
            if (navItem != null) {
                navItem.open(midlet);
            }
        }
    }

    /**
     * Sets the title, builds the items, adds the commands and loads the search history. midlet is
     * assigned after buildItems, so anything run during item building must not need it; the
     * itemStateChanged calls made there only see TextFields and do nothing.
     */
    public SearchForm(Category state, SearchMIDlet midlet) {
        super(Resources.getInstance().getString(23, null));

        // getTitleKey returns -1 when the provider has no title; the form then keeps the title
        // passed to super.
        int titleKey = UrlResolver.getTitleKey(state.providerUrl);
        float version = state.version;

        if (titleKey != -1) {
            String title = Resources.getInstance().getString(titleKey, null);
            if (title != null) {
                if (showVersion) {
                    title = title + " (v" + version + ")";
                }

                // With base title B and provider title P the result is "B - P".
                setTitle(Resources.getInstance().getString(23, null) + " - " + title);
            }
        }

        this.state = state;
        choiceItems = new Vector();
        choiceGroups = new Vector();
        setCommandListener(this);
        setItemStateListener(this);
        searchCommand = new Command(Resources.getInstance().getString(156, null), Command.BACK, 1);
        reloadCommand = new Command(Resources.getInstance().getString(122, null), Command.OK, 1);
        refreshItemCommand = new Command(Resources.getInstance().getString(165, null), Command.OK, 1);
        searchItemCommand = new Command(Resources.getInstance().getString(165, null), Command.OK, 1);
        // Close and help get the largest priority values, so among BACK commands they rank after
        // searchCommand (1) and viewCommand (2).
        closeCommand = new Command(Resources.getInstance().getString(0, null), Command.BACK, Integer.MAX_VALUE - 1);
        helpCommand = new Command(Resources.getInstance().getString(160, null), Command.BACK, Integer.MAX_VALUE);
        viewCommand = new Command(Resources.getInstance().getString(113, null), Command.BACK, 2);
        // Runs after both listeners are set, and before the commands are added and before midlet
        // is assigned.
        buildItems();
        addCommand(searchCommand);
        addCommand(closeCommand);
        addCommand(helpCommand);

        // The view switch is offered only when the provider has more than one view.
        if (ViewRegistry.getViewCount(state.providerUrl) > 1) {
            addCommand(viewCommand);
        }

        addCommand(reloadCommand);
        this.midlet = midlet;
        this.state.searchHistory.load();
    }

    /**
     * Asks every ListItem in imageItems to refresh itself; fullRedraw is not used.
     */
    public final void refreshMedia(boolean fullRedraw) {
        int count = imageItems.size();

        for (int n = 0; n < count; n++) {
            ListItem imageItem = (ListItem) imageItems.elementAt(n);
            imageItem.refresh();
        }
    }

    /**
     * Walks the root's children once, in order, appending items per child by its type, so form
     * item order follows child order; saveFormState and restoreFormState depend on that. break and
     * continue behave alike here since nothing follows the switch.
     */
    private void buildItems() {
        imageItems = new Vector();
        int n = state.root.getChildCount();

        for (int i = 0; i < n; ++i) {
            Element element = state.root.getChild(i);

            switch (element.type) {
                // A CategoryEntry becomes a ChoiceGroup whose style picks popup (2), exclusive (1
                // and 4) or multiple (3); style 4 also makes the entry's category the state's
                // current one.
                case 106:

                    int itemCount = element.getChildCount();
                    CategoryEntry ce = (CategoryEntry) element;
                    ChoiceGroup cg = null;

                    if (ce.style == 2) {
                        cg = new ChoiceGroup(ce.getLabel(),
                                ChoiceGroup.POPUP);
                    } else if (ce.style == 1) {
                        cg = new ChoiceGroup(ce.getLabel(), ChoiceGroup.EXCLUSIVE);
                    } else if (ce.style == 3) {
                        cg = new ChoiceGroup(ce.getLabel(),
                                ChoiceGroup.MULTIPLE);
                    } else if (ce.style == 4) {
                        cg = new ChoiceGroup(ce.getLabel(), ChoiceGroup.EXCLUSIVE);
                        state.setCategory(ce.getCategory());
                    }

                    choiceItems.addElement(ce);
                    choiceGroups.addElement(cg);
                    ce.choiceGroup = cg;

                    for (int j = 0; j < itemCount; ++j) {
                        Banner entry = (Banner) element.getChild(j);
                        String name = entry.getName();

                        // A nameless Banner takes its label from the resource looked up by its
                        // URL.
                        if ((name == null) || (name == "")) {
                            name = Resources.getInstance().get(entry.url);
                        }

                        // Each Banner child becomes one choice with its image; setFont targets the
                        // choice just appended, at index size() - 1.
                        cg.append(name, entry.image);
                        cg.setFont(cg.size() - 1, entry.font);
                    }

                    // The entry's stored selection and wrap flag are applied only after all
                    // choices exist.
                    cg.setSelectedIndex(ce.selectedIndex, true);
                    cg.setFitPolicy(ce.wrapText ? ChoiceGroup.TEXT_WRAP_ON
                            : ChoiceGroup.TEXT_WRAP_OFF);
                    append(cg);

                    break;

                case 102:

                    SearchItem si = (SearchItem) element;

                    if (textFields == null) {
                        textFields = new Vector();
                    }

                    TextField tf = new TextField(si.getLabel(), "",
                            1024, TextField.ANY);
                    tf.setLayout(Item.LAYOUT_LEFT);
                    textFields.addElement(tf);
                    append(tf);

                    // A stored value for this URL and field name prefills the text field; a
                    // missing or empty value leaves the field empty.
                    String autofill = UrlResolver.getInstance().getFieldValue(state.url, si.name);

                    if ((autofill == null) || (autofill == "")) {
                        autofill = "";
                        tf.setString(autofill);
                    } else {
                        tf.insert(autofill, tf.getCaretPosition());
                    }

                    // itemStateChanged only reacts to ChoiceGroups, so this call leaves the
                    // category alone.
                    itemStateChanged(tf);

                    continue;

                case 104:

                    HeaderLabel header = new HeaderLabel(null,
                            element.text,
                            element.image, Item.BUTTON,
                            element, this);

                    // The target code comes from the element's action, else the LinkNode's code,
                    // else an empty string, and then goes through CodeMapper.
                    String targetId = element.action;

                    if ((targetId == null) && (((LinkNode) element).code != null)) {
                        targetId = ((LinkNode) element).code;
                    }

                    if (targetId == null) {
                        targetId = "";
                    }

                    targetId = CodeMapper.mapCode(targetId);

                    // The mapped code picks at most one command: "513" adds call, "769" adds map,
                    // "257", "3000" and "5000" add info; any other code leaves the header with no
                    // command.
                    if (targetId != null) {
                        if (targetId.equals("513")) {
                            header.addCommand(callCommand);
                        } else {
                            if (targetId.equals("257")) {
                                header.addCommand(infoCommand);
                            } else {
                                if (targetId.equals("769")) {
                                    header.addCommand(mapCommand);
                                } else {
                                    if ((targetId.equals("3000")) || (targetId.equals("5000"))) {
                                        header.addCommand(infoCommand);
                                    }
                                }
                            }
                        }
                    }

                    header.setItemCommandListener(this);
                    append(header);

                    continue;

                case 112:
                    NavigationItem ni = (NavigationItem) element;

                    String label = ni.text;

                    // A URL on the element overrides its text as the button label, resolved
                    // through Resources.
                    if (element.url != null) {
                        label = Resources.getInstance().get(element.url);
                    }

                    NavigationButton button = null;

                    switch (ni.kind) {
                        // Kind 101 is a plain button carrying searchItemCommand, which returns to
                        // the main screen.
                        case 101:

                            button = new NavigationButton("", label,
                                    Item.BUTTON);

                            button.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            button.addCommand(searchItemCommand);
                            button.setItemCommandListener(this);
                            append(button);

                            break;

                        // Kind 102 centers the button for halign 2, right-aligns it for halign 1
                        // and keeps the default layout otherwise.
                        case 102:

                            button = new NavigationButton("", label,
                                    Item.BUTTON);

                            if (ni.halign == 2) {
                                button.setLayout(Item.LAYOUT_2 | Item.LAYOUT_CENTER);
                            } else if (ni.halign == 1) {
                                button.setLayout(Item.LAYOUT_2 | Item.LAYOUT_RIGHT);
                            }

                            button.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                            button.addCommand(refreshItemCommand);
                            button.setItemCommandListener(this);

                            // The row pairs the button with the item appended just before it,
                            // get(size() - 1), so at least one item must already be on the form;
                            // the button itself is then appended after the row.
                            ItemRow row = new ItemRow(button,
                                    get(size() - 1));

                            row.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE
                                    | Item.LAYOUT_NEWLINE_AFTER);
                            append(row);
                            append(button);

                            break;

                        case 103:

                            button = new NavigationButton("", label,
                                    Item.BUTTON);

                            button.navItem = ni;

                            button.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

                            // Created on the first kind-103 item and shared by every later one; it
                            // stays null on forms without such items.
                            if (selectCommand == null) {
                                selectCommand = new Command(Resources.getInstance().getString(165, null),
                                        Command.ITEM, 1);
                            }

                            button.addCommand(selectCommand);
                            button.setItemCommandListener(this);
                            append(button);

                            break;

                        default:

                            break;
                    }

                    continue;

                // Visible elements become ListItems sized against the form; other elements are
                // laid out below as a fixed text block.
                case 108:

                    if (element.isVisible()) {
                        ListItem imageItem = new ListItem(element, getWidth(), getHeight(),
                                state.url);
                        imageItem.setLayout(Item.LAYOUT_LEFT);
                        imageItem.setRelativeSize(element.getOffsetX(), element.getOffsetY());
                        imageItem.setItemCommandListener(this);
                        imageItem.listener = this;
                        imageItems.addElement(imageItem);
                        append(imageItem);

                        continue;
                    }

                    // Offsets are percentages of the form size. For example, offsetX 50 on a
                    // 240-pixel-wide form gives boxWidth = 120, and offsetY 25 on a 320-pixel-tall
                    // form gives boxHeight = 80.
                    double percentHeight = element.getOffsetY() / 100.;
                    double percentWidth = element.getOffsetX() / 100.;
                    double extentHeight = percentHeight * getHeight();
                    double extentWidth = percentWidth * getWidth();
                    int boxWidth = (int) extentWidth;
                    int boxHeight = (int) extentHeight;

                    // The box size must be set and laid out before measureExtent can report the
                    // content height.
                    element.setSize(boxWidth, boxHeight);
                    element.layout();

                    int measuredHeight = element.measureExtent(false);

                    // The text block never grows past its box: a box 80 pixels tall with 120
                    // pixels of content yields 80.
                    if (measuredHeight > boxHeight) {
                        measuredHeight = boxHeight;
                    }

                    append(TextBlock.create(element, boxWidth, measuredHeight));

                    continue;

                // After adding the node's command, if it has one, control falls through to
                // default, so NodeMatcher also appends the node.
                case 117:
                    CommandNode commandNode = (CommandNode) element;

                    if (commandNode.command != null) {
                        addCommand(commandNode.command);
                    }

                default:

                    NodeMatcher.appendNode(this, element);

                    break;
            }
        }
    }

    /**
     * Pairs each SearchItem child with its TextField by counting SearchItems in k, copies each
     * field's text into the item's value, rebuilds values in the same order, and returns the
     * searchTerms field's text, or an empty string when the form has no such field.
     */
    private String readFields() {
        int n = state.root.getChildCount();
        int k = -1;
        String searchTerms = "";

        if (values != null) {
            values.removeAllElements();
        }

        Hashtable fieldsByName = new Hashtable();

        for (int i = 0; i < n; ++i) {
            if (state.root.getChild(i).type == 102) {
                ++k;

                SearchItem si = (SearchItem) state.root.getChild(i);
                TextField tf = (TextField) textFields.elementAt(k);
                String str = tf.getString();

                if (si.name.equals("searchTerms")) {
                    // Pending terms from the midlet replace the field's text and become the
                    // returned value; with none pending the typed text is used.
                    String insertData = midlet.getPendingSearchTerms();

                    if (insertData != null) {
                        tf.setString("");
                        tf.insert(insertData, tf.getCaretPosition());
                        str = insertData;
                    }

                    si.value = str;
                    searchTerms = str;
                } else {
                    si.value = str;
                }

                if (values == null) {
                    values = new Vector();
                }

                values.addElement(str);

                fieldsByName.put(si.name, str);
            }
        }

        return searchTerms;
    }

    /**
     * Handles form-level commands after the repeat check; a known command is matched with equals
     * once the watcher is running.
     */
    public final void commandAction(Command c, Displayable d) {
        // The same command on the same screen is ignored until the screen is hidden or 10 seconds pass.
        if (c == null || d == null) { /* ignore */ } else if (c.hashCode() == lastCommandHash
                && d.hashCode() == lastDisplayableHash) {
            return;
        }

        // An ActionCommand executes even if it is also one of this form's own commands, whose
        // branches still run below.
        if (c instanceof ActionCommand) {
            ((ActionCommand) c).execute(midlet);
        }

        // The hashes are recorded before the watcher starts. Its finally block zeroes them once
        // the form is hidden or 10 seconds pass, whichever comes first, unless a later command's
        // watcher has taken over.
        lastCommandHash = c.hashCode();
        lastDisplayableHash = d.hashCode();

        // Polls every 100 ms while the form is shown; the loop ends when the form is hidden or
        // 10000 ms have passed.
        Thread t = new Thread() {
            public final void run() {
                try {
                    final long dur = 10000L;
                    final long stop = System.currentTimeMillis() + dur;

                    while (isShown() && (System.currentTimeMillis()
                            < stop)) {
                        Thread.sleep(100L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (watcher == this) {
                        lastCommandHash = 0;
                        lastDisplayableHash = 0;
                    }
                }
            }
        };

        watcher = t;
        t.start();

        // searchCommand returns to the main screen, marking navigation as going back and
        // cancelling pending work before showMain.
        if (c.equals(searchCommand)) {
            midlet.setNavigatingBack(true);
            midlet.cancelPending();
            midlet.showMain(true, false);
        } else {
            // Re-applies the category of each style-4 entry, so the last such entry wins, then
            // submits the search.
            if (c.equals(reloadCommand)) {
                int n = state.root.getChildCount();

                for (int i = 0; i < n; ++i) {
                    Element element = state.root.getChild(i);

                    if (element instanceof CategoryEntry) {
                        CategoryEntry ce = (CategoryEntry) element;

                        if (ce.style == 4) {
                            state.setCategory(ce.getCategory());
                        }
                    }
                }

                submitSearch();
            } else {
                if (c.equals(closeCommand)) {
                    midlet.exit();
                } else {
                    if (c.equals(helpCommand)) {
                        midlet.showText(143);
                    } else if (c.equals(viewCommand)) {
                        // Opens the provider URL, falling back to the state's own URL when the
                        // provider URL is null or empty.
                        String url = state.providerUrl;

                        if ((url == null) || (url == "")) {
                            url = state.url;
                        }

                        midlet.openUrl(url, true);
                    }
                }
            }
        }
    }

    /**
     * Ensures group and entry lists are parsed and resets paging to the defaults, then acts on the
     * searchTerms SearchItem. itemType 1002 switches the midlet to its results state and starts a
     * search with the field text; itemType 1001 builds a link URL from the terms, records them in
     * the history, sends a stat and opens the link. Forms without a searchTerms item, or with
     * another item type, get only the reset.
     */
    public final void submitSearch() {
        loadResults();
        state.setStart(state.getDefaultStart());
        state.setLimit(state.getDefaultLimit());

        int n = state.root.getChildCount();

        for (int i = 0; i < n; ++i) {
            Element element = state.root.getChild(i);

            if (element.type == 102) {
                SearchItem si = (SearchItem) element;

                if (si.name.equals("searchTerms")) {
                    String str = null;

                    if (si.itemType == (1000 + 2)) {
                        midlet.setState(SearchMIDlet.RESULTS);
                        str = readFields();
                        midlet.startSearch(this, str);
                    } else if (si.itemType == (1000 + 1)) {
                        ResultFetcher fetcher = new ResultFetcher(null,
                                state);
                        // Each readFields call here reads the fields again and rebuilds values;
                        // the source, the URL and the history all get the current terms.
                        state.source.reset(readFields());
                        String term = fetcher.buildUrl(readFields(), 0, 1);
                        String url = "search://C2A?C2Aid=257&Version=1.0&257="
                                + term;
                        state.searchHistory.add(readFields());
                        fetcher.sendStats("search", 0);
                        LinkHandler.getInstance().open(url, midlet);
                    }
                }
            }
        }
    }

    /**
     * Parses groups (tag "G") and entries (tag "E") for the current category out of state.markup,
     * but only for lists that are still empty, so once both are filled a call does nothing. Both
     * parses share one stream and parser when the first block runs.
     */
    public final void loadResults() {
        SearchConfigParser parser = null;
        Position reader = null;
        ByteArrayInputStream is = null;

        try {
            if (state.groupList.getChildCount() == 0) {
                is = new ByteArrayInputStream(state.markup.getBytes());
                parser = new SearchConfigParser();
                parser.config = state;
                reader = new Position();
                reader.setInput(is, null);
                parser.findElement(state.groupList, "G",
                        state.getCategory(), null, reader);
                // With no mark set, reset rewinds to offset 0, so the entry parse reads the markup
                // from its start.
                is.reset();
            }

            if (state.entryList.getChildCount() == 0) {
                // Only reached without a stream when the group list was already filled and the
                // block above was skipped.
                if (is == null) {
                    is = new ByteArrayInputStream(state.markup.getBytes());
                    parser = new SearchConfigParser();
                    parser.config = state;
                    reader = new Position();
                }

                reader.setInput(is, null);
                parser.findElement(state.entryList, "E",
                        state.getCategory(), null, reader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles item commands after the repeat check; header commands are only ever added to
     * HeaderLabels, which the casts below rely on.
     */
    public final void commandAction(Command c, Item item) {
        // The same command on the same item is ignored until the screen is hidden or 10 seconds pass.
        if (c == null || item == null) { /* ignore */ } else if (c.hashCode() == lastItemCommandHash
                && item.hashCode() == lastItemHash) {
            return;
        }

        if (c instanceof ActionCommand) {
            ((ActionCommand) c).execute(midlet);
        }

        lastItemCommandHash = c.hashCode();
        lastItemHash = item.hashCode();

        // Unlike the form-level handler, no reference to this thread is kept, so whichever of
        // these watchers finishes zeroes the item hashes.
        new Thread() {
            public final void run() {
                try {
                    final long dur = 10000L;
                    final long stop = System.currentTimeMillis() + dur;

                    while (isShown() && (System.currentTimeMillis()
                            < stop)) {
                        Thread.sleep(100L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    lastItemCommandHash = 0;
                    lastItemHash = 0;
                }
            }
        }.start();

        // Re-applies the category of each style-4 entry, as reloadCommand does, then submits the
        // search.
        if (c.equals(refreshItemCommand)) {
            int n = state.root.getChildCount();

            for (int i = 0; i < n; ++i) {
                Element element = state.root.getChild(i);

                if (element instanceof CategoryEntry) {
                    CategoryEntry ce = (CategoryEntry) element;

                    if (ce.style == 4) {
                        state.setCategory(ce.getCategory());
                    }
                }
            }

            submitSearch();
        } else if (c.equals(searchItemCommand)) {
            midlet.setNavigatingBack(true);
            midlet.showMain(true, false);
            midlet.cancelPending();
        } else if (c.equals(selectCommand)) {
            loadResults();

            if (item instanceof NavigationButton) {
                ((NavigationButton) item).activate();
            }
        } else if (c.equals(callCommand)) {
            ((HeaderLabel) item).node.dispatchKey(midlet, 4);
        } else {
            // Call, info and map dispatch keys 4, 0 and 3 on the header's node; only info loads
            // the lists first.
            if (c.equals(infoCommand)) {
                loadResults();

                ((HeaderLabel) item).node.dispatchKey(midlet, 0);
            } else if (c.equals(mapCommand)) {
                ((HeaderLabel) item).node.dispatchKey(midlet, 3);
            }
        }
    }

    /**
     * Any ChoiceGroup change re-applies the category of every style-4 entry, taken from the
     * entry's getCategory rather than from the changed item; other items are ignored.
     */
    public final void itemStateChanged(Item item) {
        if (item instanceof ChoiceGroup) {
            int n = state.root.getChildCount();

            for (int i = 0; i < n; ++i) {
                Element element = state.root.getChild(i);

                if (element instanceof CategoryEntry) {
                    CategoryEntry ce = (CategoryEntry) element;

                    if (ce.style == 4) {
                        state.setCategory(ce.getCategory());
                    }
                }
            }
        }
    }

    /**
     * Does nothing for any id.
     */
    public final void ignore(int id) {
    }

    /**
     * Writes, in form item order, one UTF string per TextField and one boolean per choice of each
     * ChoiceGroup, then the current category or an empty string, as a single record under
     * search_form_state. Other item types write nothing, so restoreFormState reads it back
     * correctly only on a form with the same fields and choice counts in the same order.
     */
    public final void saveFormState() {
        // The state URL is saved to history only when no main view state record exists yet.
        if (!RecordStore.exists("main_view_state") && state != null) {
            HistoryStore.save(state.url);
        }

        // Any earlier record is removed first, so the write below holds only the current form.
        clearSavedState();

        RecordStore storage = new RecordStore();
        StreamBuffer buffer = new StreamBuffer();

        try {
            DataOutputStream dos = buffer.getOutput();

            for (int i = 0; i < size(); i++) {
                if ((get(i)) instanceof TextField) {
                    dos.writeUTF(((TextField) get(i)).getString());
                } else {
                    if ((get(i)) instanceof ChoiceGroup) {
                        boolean[] flags = new boolean[((ChoiceGroup) get(i)).size()];
                        ((ChoiceGroup) get(i)).getSelectedFlags(flags);

                        for (int j = 0; j < flags.length; j++) {
                            dos.writeBoolean(flags[j]);
                        }
                    }
                }
            }

            String cat = state.getCategory();

            if (cat == null) {
                cat = "";
            }

            dos.writeUTF(cat);

            storage.write("search_form_state", buffer.toByteArray(), true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The buffer is closed whether the write succeeded or failed.
            buffer.close();
        }
    }

    /**
     * Reads the record written by saveFormState and walks the form items in the same order,
     * restoring text and selection flags, then the category. Returns quietly when no record
     * exists; a read error, such as a record shorter than the form expects, is printed and keeps
     * what was restored up to that point.
     */
    public final void restoreFormState() {
        RecordStore storage = new RecordStore();
        Vector restore = storage.read("search_form_state");

        if (restore == null) {
            return;
        }

        StreamReader reader = new StreamReader();
        byte[] data = null;

        try {
            data = (byte[]) restore.elementAt(0);

            DataInputStream dis = reader.open(data);

            for (int i = 0; i < size(); i++) {
                // The saved text replaces whatever buildItems put in the field, such as an
                // autofill value.
                if ((get(i)) instanceof TextField) {
                    ((TextField) get(i)).setString(dis.readUTF());
                } else {
                    if ((get(i)) instanceof ChoiceGroup) {
                        boolean[] flags = new boolean[((ChoiceGroup) get(i)).size()];

                        for (int j = 0; j < flags.length; j++) {
                            flags[j] = dis.readBoolean();
                            System.out.println("read " + j + " " + flags[j]);
                        }

                        ((ChoiceGroup) get(i)).setSelectedFlags(flags);
                    }
                }
            }

            // The category is read last, matching its position in saveFormState.
            String cat = dis.readUTF();

            // An empty saved category, which saveFormState writes when none was set, leaves the
            // current category unchanged.
            if (!cat.equals("")) {
                state.setCategory(cat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }
    }

    /**
     * Deletes the saved form record when one exists; it is static so it can run without a form,
     * and saveFormState calls it before each write.
     */
    public static void clearSavedState() {
        if (RecordStore.exists("search_form_state")) {
            new RecordStore();
            RecordStore.delete("search_form_state");
        }
    }
}
