package com.nokia.mid.appl.search;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseListScreen;
import unnamed.Category;
import unnamed.CategoryForm;
import unnamed.DetailedResultView;
import unnamed.Element;
import unnamed.HistoryStore;
import unnamed.ImageLoader;
import unnamed.ItemGroup;
import unnamed.ListItem;
import unnamed.RecordStore;
import unnamed.Resources;
import unnamed.ResultFetcher;
import unnamed.ResultItem;
import unnamed.ResultList;
import unnamed.ResultScreen;
import unnamed.ResultStyle;
import unnamed.ScreenNavigator;
import unnamed.SearchForm;
import unnamed.SearchResultsCanvas;
import unnamed.SessionManager;
import unnamed.Settings;
import unnamed.StreamBuffer;
import unnamed.StreamReader;
import unnamed.TextBlock;
import unnamed.UrlResolver;
import unnamed.XmlUtils;

/**
 * The application: lists the shipped search services, opens a service's form, runs its searches
 * off the UI thread into the result list, opens results in the detail view, and saves and restores
 * the open screens across pause and exit. It is the navigator of the result screens.
 */
public final class SearchMIDlet extends MIDlet implements CommandListener {
    /** States for setState: the service list, a form, the result list, the detail view. */
    public static final int MAIN = 0, FORM = 1, RESULTS = 2, DETAIL = 3;
    /** Mode passed to XmlUtils.readConfig, as CategoryForm reads a service's configuration. */
    private static final int CONFIG_MODE = 1005;
    /**
     * Record holding the saved screens. restore reads and deletes it before anything else, so a
     * saved state is used at most once.
     */
    private static final String APP_STATE = "app_state";
    /**
     * Mark record saying the service list was on show. When it exists, restore shows the list and
     * ignores APP_STATE.
     */
    private static final String MAIN_STATE = "main_view_state";

    /**
     * Set by the constructor. Until then getAppVersion returns "".
     */
    private static SearchMIDlet instance;

    private Display display;
    private Settings settings;
    private int state;
    private BaseListScreen main;
    private final Vector mainItems = new Vector();
    private Command openCommand;
    private Command exitCommand;
    private Command backCommand;
    private final Vector history = new Vector();
    /**
     * One-shot flag, used up by the next show(): that call empties the history instead of adding
     * the screen it leaves.
     */
    private boolean navigatingBack;
    /**
     * Screen that alerts return to. Alerts shown in a row keep the one behind the first alert.
     */
    private Displayable afterAlert;

    private Category active;
    private SearchForm form;
    private SearchResultsCanvas results;
    private DetailedResultView detail;
    private ResultItem currentItem;

    private ResultFetcher fetcher;
    private String pendingTerms;
    private String terms;
    private boolean ready;
    /**
     * showError reports only while this flag is set or a fetcher is held. Clearing both is what
     * silences a stopped request.
     */
    private boolean searching;

    public SearchMIDlet() {
        instance = this;
    }

    /** The MIDlet-Version application property, or "" when it is not given. */
    public static String getAppVersion() {
        String v = instance == null ? null : instance.getAppProperty("MIDlet-Version");
        return v == null ? "" : v;
    }

    protected void startApp() {
        // startApp runs again after pauseApp. A display that is already set means setup is done.
        if (display != null) {
            return; // resumed after pauseApp: the current screen stays
        }
        display = Display.getDisplay(this);
        settings = new Settings(this);
        openCommand = new Command(Resources.getInstance().getString(165, null), Command.OK, 1);
        exitCommand = new Command(Resources.getInstance().getString(0, null), Command.EXIT, 2);
        backCommand = new Command(Resources.getInstance().getString(156, null), Command.BACK, 1);
        // useMark lets a service remembered in the category preference open instead of the list.
        if (!restore()) {
            showMain(false, true);
        }
    }

    protected void pauseApp() {
        saveState();
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing the fetcher first makes a running worker drop its answer before the state is
        // saved.
        cancelSearch();
        saveState();
    }

    public final Settings getSettings() {
        return settings;
    }

    /** The configuration of the service in use. */
    public final Category getActivePlugin() {
        return active;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setNavigatingBack(boolean back) {
        navigatingBack = back;
    }

    // ---------------------------------------------------------------- screens

    /** Shows d; the screen left is kept for goBack unless the user is navigating back. */
    private void show(Displayable d) {
        Displayable current = display.getCurrent();
        if (navigatingBack) {
            // Going back starts a fresh history, so Back never returns to a screen that was left
            // by going back.
            history.removeAllElements();
            navigatingBack = false;
        } else if (current != null && current != d && !(current instanceof Alert)) {
            // Removing and then adding moves a revisited screen to the top, so each screen is in
            // the history at most once. Alerts are never kept.
            history.removeElement(current);
            history.addElement(current);
        }
        display.setCurrent(d);
    }

    /** Shows the screen shown before the current one, else the service list. */
    public final void goBack() {
        if (history.size() == 0) {
            showMain(true, false);
            return;
        }
        Displayable d = (Displayable) history.lastElement();
        history.removeElementAt(history.size() - 1);
        // Screens outside the four states (help text, result card, categories) leave state as it
        // was.
        state = d == main ? MAIN : d == form ? FORM : d == results ? RESULTS : d == detail ? DETAIL : state;
        display.setCurrent(d);
    }

    /**
     * Shows the list of services. With useMark, a service chosen in the category preference
     * (and still of the remembered category) opens at once instead.
     */
    public final void showMain(boolean back, boolean useMark) {
        if (useMark) {
            String key = Settings.getMark();
            // "ASK_ALLWAYS" is compared exactly as written. A marked service that fails to read or
            // is not remembered falls through to the list.
            if (key != null && !key.equals("ASK_ALLWAYS") && openService(key, true)) {
                return;
            }
        }
        if (back) {
            // Leaving to the list drops the service's screens, so saveState no longer sees a form
            // and writes only the mark.
            cancelSearch();
            form = null;
            results = null;
            detail = null;
        }
        // The list is built once. Building it again would append its entries to mainItems a second
        // time.
        if (main == null) {
            // buildMain assigns main before calling entry(), which takes its size from main.
            buildMain();
        }
        state = MAIN;
        show(main);
    }

    /** One list entry per key of /services.txt, plus the "category" entry for CategoryForm. */
    private void buildMain() {
        main = new BaseListScreen(Resources.getInstance().getString(23, null));
        Vector keys = readLines("/services.txt");
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.elementAt(i);
            String name = key;
            try {
                // A service whose configuration cannot be read is still listed, under its key.
                Category config = XmlUtils.readConfig(UrlResolver.getInstance().resolve(key), CONFIG_MODE);
                if (config != null && config.navigation != null && config.navigation.text != null) {
                    name = config.navigation.text;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mainItems.addElement(entry(name, key));
        }
        // The "category" key is added last, and commandAction gives it to CategoryForm. A service
        // key "category" in /services.txt would open CategoryForm too.
        mainItems.addElement(entry(Resources.getInstance().getString(4, null), "category"));
        for (int i = 0; i < mainItems.size(); i++) {
            main.addItem((ListItem) mainItems.elementAt(i));
        }
        main.addCommand(openCommand);
        main.addCommand(exitCommand);
        main.setCommandListener(this);
    }

    /** A list entry showing text, built like CategoryForm's root entry. */
    private ListItem entry(String text, String key) {
        ItemGroup group = new ItemGroup();
        group.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        group.setTitle(text);
        group.setAlign(Graphics.HCENTER);
        group.gap = 0;
        Element row = new Element(109);
        row.addChild(group);
        TextBlock block = new TextBlock();
        block.addChild(row);
        ListItem item = new ListItem(block, main.getWidth(), main.getHeight(), key);
        item.setDefaultCommand(openCommand);
        return item;
    }

    private static Vector readLines(String resource) {
        Vector lines = new Vector();
        try {
            InputStream in = SearchMIDlet.class.getResourceAsStream(resource);
            if (in == null) {
                return lines;
            }
            StringBuffer sb = new StringBuffer();
            // Each byte becomes one char, so keys must be single-byte text. trim() removes a '\r'
            // before '\n'. The last line counts even without a newline.
            for (int c = in.read(); ; c = in.read()) {
                if (c == -1 || c == '\n') {
                    String line = sb.toString().trim();
                    // Blank lines and lines starting with '#' are skipped.
                    if (line.length() > 0 && !line.startsWith("#")) {
                        lines.addElement(line);
                    }
                    sb.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else {
                    sb.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    /** Commands of the service list and of the help screen. */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            exit();
        } else if (c == backCommand) {
            goBack();
        } else if (c == openCommand && main.itemAt(main.currentIndex()) instanceof ListItem) {
            String key = ((ListItem) main.itemAt(main.currentIndex())).key;
            if (key.equals("category")) {
                CategoryForm categories = new CategoryForm(mainItems, this);
                categories.setItems(mainItems);
                show(categories);
            } else {
                openService(key, false);
            }
        }
    }

    /**
     * Reads the configuration of a service and shows its form. With onlyIfRemembered, the
     * service opens only when its category is the one remembered for it.
     */
    private boolean openService(String keyOrUrl, boolean onlyIfRemembered) {
        String url = UrlResolver.getInstance().resolve(keyOrUrl);
        Category config = null;
        try {
            config = XmlUtils.readConfig(url, CONFIG_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With onlyIfRemembered, a null remembered category or one that differs from
        // config.category refuses the service.
        if (config == null || (onlyIfRemembered && (Settings.getRemembered() == null
                || !Settings.getRemembered().equals(config.category)))) {
            return false;
        }
        active = config;
        form = new SearchForm(config, this);
        // The screens of a previous service no longer apply to the new form.
        results = null;
        detail = null;
        state = FORM;
        show(form);
        return true;
    }

    /** Shows the text of a string-table id (help screens 139 and 143) with a back command. */
    public final void showText(int id) {
        Form text = new Form(Resources.getInstance().getString(160, null));
        text.append(Resources.getInstance().getString(id, null));
        text.addCommand(backCommand);
        text.setCommandListener(this);
        show(text);
    }

    public final void showAlert(Alert alert, Displayable next, boolean modal) {
        if (modal) {
            alert.setTimeout(Alert.FOREVER);
        }
        Displayable after = next != null ? next : display.getCurrent();
        if (after instanceof Alert) {
            // The screen to return to is never an alert.
            after = afterAlert; // alerts in a row all return to the screen behind the first
        }
        if (after == null) {
            // With no current screen, the alert returns to the list, else the form.
            after = main != null ? main : form;
        }
        afterAlert = after;
        display.setCurrent(alert, after);
    }

    public final void showError(String message) {
        // After cancelSearch both the fetcher and searching are cleared, so a stopped request's
        // failure shows no alert.
        if (fetcher == null && !searching) {
            return; // the search was stopped: its cancelled request is no error
        }
        showAlert(new Alert(null, message == null ? "" : message, null, AlertType.ERROR), null, false);
    }

    /** The engine's answer could not be read: the search ends; an error alert shows, then the empty result list again. */
    public final void onParseFailed() {
        // showError must run before searching is cleared, or it would treat the failure as a
        // cancelled request and stay silent.
        showError(null);
        searching = false;
    }

    /** Opens url on the platform (browser, dialler); exits first when the platform asks and may. */
    public final void openUrl(String url, boolean exitIfNeeded) {
        try {
            // platformRequest returns true when the MIDlet has to exit before the platform can
            // serve the request.
            if (platformRequest(url) && exitIfNeeded) {
                exit();
            }
        } catch (Exception e) {
            showAlert(new Alert(null, e.toString(), null, AlertType.ERROR), null, false); // not showError: no search runs
        }
    }

    public final void exit() {
        // destroyApp saves the screens before the MIDlet ends.
        destroyApp(true);
        notifyDestroyed();
    }

    // ---------------------------------------------------------------- searching

    /** Terms a query node asked to search for; the form puts them into its search field. */
    public final String getPendingSearchTerms() {
        return pendingTerms;
    }

    public final void cancelPending() {
        pendingTerms = null;
    }

    /** Searches for terms with the open form, as if the user had typed them there. */
    public final void startSearch(String terms) {
        if (form == null) {
            return;
        }
        // Set before submitSearch, so the form takes these terms as its input.
        pendingTerms = terms;
        form.submitSearch();
    }

    /** Starts a search of the form's service and shows the result list it fills. */
    public final void startSearch(SearchForm form, String terms) {
        // The previous worker sees that its fetcher was replaced and drops its answer.
        cancelSearch();
        pendingTerms = null;
        this.form = form;
        active = form.state;
        this.terms = terms;
        active.searchHistory.add(terms);
        results = new SearchResultsCanvas(this, this);
        detail = null;
        ready = false;
        // Reset for the new result list.
        ResultScreen.initialized = false;
        state = RESULTS;
        // The list is on screen before the worker starts, so answers arriving early have a screen
        // to fill.
        show(results);
        // base is the first position of this search. fetch counts page numbers from it.
        results.pager.base = active.start;
        fetch(results, active.start, true);
    }

    /**
     * Fetches results from position on a worker thread and hands them to screen. A fresh list
     * (first) starts the screen's paging; otherwise the results are added to what it holds.
     */
    private void fetch(final SearchResultsCanvas screen, final int position, final boolean first) {
        final ScreenNavigator pager = screen.pager;
        pager.position = position;
        pager.ascending = true;
        // This guard prevents a division by zero when the page length is not yet known.
        int length = pager.pageLength > 0 ? pager.pageLength : 1;
        // Example: base 1, length 10, position 21 gives page (21 − 1) / 10 + 1 = 3.
        final int pageNum = (position - pager.base) / length + 1;
        final ResultFetcher f = new ResultFetcher(pager, active);
        fetcher = f;
        searching = true;
        new Thread() {
            public void run() {
                ResultList list = f.search(terms, position, pageNum, SearchMIDlet.this);
                // The identity check makes a cancelled or superseded search leave the screens and
                // flags alone.
                if (fetcher != f) {
                    return; // stopped or replaced meanwhile
                }
                fetcher = null;
                searching = false;
                if (list == null) {
                    return;
                }
                for (int i = 0; i < list.getSize(); i++) {
                    screen.showItem(list.getResult(i));
                }
                // More results exist when total > offset + pageSize. Example: total 45, offset 30,
                // pageSize 10 gives 45 > 40.
                screen.showResults(pager.total > pager.offset + pager.pageSize, first);
            }
        }.start();
    }

    /**
     * Fetches the results after the current ones: as a new page (paged) in a new list screen,
     * or added to the current list when stepping item by item.
     */
    public final void showPage(boolean paged) {
        // At most one fetch runs at a time. A request during a search is ignored.
        if (results == null || terms == null || searching) {
            return;
        }
        ScreenNavigator old = results.pager;
        if (!paged) {
            old.mode = ScreenNavigator.ITEM;
            // Item mode keeps the same screen and continues from the last position it holds.
            fetch(results, old.upperBound, false);
            return;
        }
        // Example: offset 10, pageSize 10 gives the next page at 20.
        int next = old.offset + old.pageSize;
        SearchResultsCanvas page = new SearchResultsCanvas(this, this);
        // The new screen keeps the base and page length, so page numbers continue across screens.
        page.pager.base = old.base;
        page.pager.pageLength = old.pageLength;
        results = page;
        state = RESULTS;
        show(page);
        fetch(page, next, false);
    }

    /** Ends the running fetch, if any. */
    private void cancelSearch() {
        ResultFetcher f = fetcher;
        // The fetcher is cleared before cancel, so the worker's identity check fails and showError
        // stays silent.
        fetcher = null;
        searching = false;
        if (f != null) {
            f.cancel();
        }
    }

    /** Stop: the running search ends and its form shows again. */
    public final void stopSearch() {
        cancelSearch();
        if (form != null) {
            state = FORM;
            // Returning to the form clears the history, so Back from the form does not reach the
            // stopped result list.
            navigatingBack = true;
            show(form);
        }
    }

    /** Drops the result screens of the stopped search. */
    public final void clearScreen() {
        results = null;
        detail = null;
        ready = false;
    }

    /** The first results of a screen are on show. */
    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    /** Records whether a search runs and whether results are on show (what saveState keeps). */
    public final void updateMenu(boolean searching, boolean hasResults) {
        // searching counts only while a fetcher is held, so a stopped search cannot be marked as
        // running.
        this.searching = searching && fetcher != null;
        this.ready = hasResults;
    }

    // ---------------------------------------------------------------- results

    public final void setCurrentItem(ResultItem item) {
        currentItem = item;
    }

    /** Opens item in a detail view that steps through the results of the current list. */
    public final void openResult(ResultItem item, SessionManager session) {
        currentItem = item;
        detail = new DetailedResultView(this, this, session);
        if (results != null) {
            detail.owner = results;
            // The detail view shares the list's pager, so it steps through the same results.
            detail.pager = results.pager;
        }
        detail.showItem(item);
        detail.showResults(false, false);
        state = DETAIL;
        show(detail);
    }

    /** Shows a result in the style a result node resolved for it: title, subtitle, icon, text, value. */
    public final void openResult(ResultStyle style) {
        Form card = new Form(style.title);
        // Alignment 1 is right, 2 is centre, and anything else is left.
        int layout = style.align == 1 ? Item.LAYOUT_RIGHT : style.align == 2 ? Item.LAYOUT_CENTER : Item.LAYOUT_LEFT;
        if (style.icon != null) {
            try {
                card.append(new ImageItem(null, style.icon.startsWith("http") ? ImageLoader.load(style.icon)
                        : Image.createImage(style.icon), layout, null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String[] parts = { style.subtitle, style.text, style.value };
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                StringItem part = new StringItem(null, parts[i]);
                part.setLayout(layout | Item.LAYOUT_NEWLINE_AFTER);
                card.append(part);
            }
        }
        card.addCommand(backCommand);
        card.setCommandListener(this);
        show(card);
    }

    /** The detail view is closing. */
    public final void closeView() {
        detail = null;
        state = results != null ? RESULTS : FORM;
    }

    /** Shows the result list (or the form) again after the detail view. */
    public final void showPrevious() {
        // Returning from the detail view clears the history.
        navigatingBack = true;
        if (results != null) {
            state = RESULTS;
            show(results);
        } else if (form != null) {
            state = FORM;
            show(form);
        } else {
            showMain(true, false);
        }
    }

    // ---------------------------------------------------------------- saved state

    /**
     * Saves the open screens: on the service list only a "main_view_state" mark; otherwise the
     * form (and through it the service's address), the result list with the search terms and
     * paging, and the detail view.
     */
    private void saveState() {
        // If startApp never ran, there is nothing to save.
        if (display == null) {
            return;
        }
        // Both records are deleted first, so after saving at most one of them exists.
        RecordStore.delete(APP_STATE);
        RecordStore.delete(MAIN_STATE);
        if (state == MAIN || form == null) {
            HistoryStore.clear();
            // The byte is MAIN, that is 0. restore only checks whether this record exists.
            new RecordStore().write(MAIN_STATE, new byte[] { MAIN }, false);
            return;
        }
        form.saveFormState();
        // Result and detail states are kept only when results are on show and the terms are known.
        // Otherwise the form alone is restored.
        int saved = (results != null && ready && terms != null) ? state : FORM;
        StreamBuffer buffer = new StreamBuffer();
        try {
            DataOutputStream out = buffer.getOutput();
            // restore reads these values back in this same order. Any change must be made in both
            // places.
            out.writeInt(saved);
            if (saved >= RESULTS) {
                ScreenNavigator pager = results.pager;
                out.writeUTF(terms);
                out.writeInt(pager.total);
                out.writeInt(pager.pageSize);
                out.writeInt(pager.offset);
                out.writeInt(pager.base);
                // indexOf gives -1 when the current item is not in the list. restore then does not
                // reopen a detail view.
                out.writeInt(results.items.indexOf(currentItem));
                results.saveState();
                if (saved == DETAIL && detail != null) {
                    detail.saveState();
                }
            }
            new RecordStore().write(APP_STATE, buffer.toByteArray(), false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            buffer.close();
        }
    }

    /** Restores what saveState kept; false when the service list is to be shown. */
    private boolean restore() {
        String url = HistoryStore.lastUrl();
        Vector records = new RecordStore().read(APP_STATE);
        // The record is deleted right after reading, so a state that makes restore fail is not
        // replayed on the next start.
        RecordStore.delete(APP_STATE);
        if (RecordStore.exists(MAIN_STATE)) {
            RecordStore.delete(MAIN_STATE);
            return false;
        }
        // The service's address comes from HistoryStore, where form.saveFormState is expected to
        // have put it.
        if (url == null || !openService(url, false)) {
            return false;
        }
        for (int i = 0; i < form.size(); i++) {
            // Fields are emptied first, so only the saved values fill the form.
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString("");
            }
        }
        form.restoreFormState();
        SearchForm.clearSavedState();
        if (records == null || records.size() == 0) {
            return true;
        }
        StreamReader reader = new StreamReader();
        try {
            DataInputStream in = reader.open((byte[]) records.elementAt(0));
            int saved = in.readInt();
            // If reading fails partway, the form and any screens already opened stay, and true is
            // still returned.
            if (saved >= RESULTS) {
                terms = in.readUTF();
                form.loadResults();
                results = new SearchResultsCanvas(this, this);
                ScreenNavigator pager = results.pager;
                pager.total = in.readInt();
                pager.pageSize = in.readInt();
                pager.offset = in.readInt();
                pager.base = in.readInt();
                int shown = in.readInt();
                results.restoreState();
                ready = true;
                state = RESULTS;
                show(results);
                // The saved index is checked against the list rebuilt by restoreState.
                if (saved == DETAIL && shown >= 0 && shown < results.items.size()) {
                    openResult((ResultItem) results.items.elementAt(shown), results.loader);
                    detail.restoreState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reader.close();
        }
        return true;
    }
}
