/*
 * Drives SearchMIDlet through its screens as a user would, one test per task: choose a service
 * from the main list, type terms, search, page, open details, follow links, and restart with saved
 * state. Helpers move the focus with key codes, fire commands by their labels, wait until a loaded
 * SearchResultsCanvas is on show, and read back what the screens hold. Requests that reach the
 * local server on port 18080 are read from its requests and stats logs: each test notes a log's
 * length first and then counts only later lines that contain terms no other test sends. Platform
 * requests such as sms:, tel: and mailto: are read from Emu.requests.
 */
package unnamed;

import static org.junit.Assert.*;

import com.nokia.mid.appl.search.SearchMIDlet;
import java.util.List;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** One test per user job, driven through SearchMIDlet's display as a user drives it. */
public class JobsTest {
    /**
     * Key codes passed to Emu.key for the down, left and right keys.
     */
    static final int DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the MIDlet and opens the service with that key from the main list. */
    static MIDlet open(String key) throws Exception {
        return open(Emu.start(SearchMIDlet.class), key);
    }

    static MIDlet open(MIDlet m, String key) throws Exception {
        BaseListScreen main = (BaseListScreen) Emu.current(m);
        // Presses DOWN at most 12 times until the focused main-list item has the key; with no
        // match the item focused after 12 presses is opened.
        for (int i = 0; i < 12 && !key.equals(((ListItem) main.itemAt(main.currentIndex())).key); i++) Emu.key(m, DOWN);
        // Firing the command labelled 165 on the main list opens the focused service.
        Emu.fire(m, "165");
        return m;
    }

    /** Types terms into the form's search field, submits, and waits for the loaded result list. */
    static SearchResultsCanvas search(MIDlet m, String terms) throws Exception {
        ((TextField) ((Form) Emu.current(m)).get(0)).setString(terms);
        // The command labelled 122 submits the form; loaded then waits for the list it leads to.
        Emu.fire(m, "122");
        return loaded(m, null);
    }

    /** Waits until a loaded result list other than old is on show. */
    static SearchResultsCanvas loaded(MIDlet m, Displayable old) throws Exception {
        // Both checks are needed: a canvas may be on show before isLoaded is true, and when paging
        // old keeps the previous page's canvas from counting.
        assertTrue("results shown", Emu.await(() -> Emu.current(m) != old && Emu.current(m) instanceof SearchResultsCanvas
                && ((SearchResultsCanvas) Emu.current(m)).isLoaded()));
        // The further settle lets events queued while loading run before the caller reads the
        // canvas.
        Emu.settle(m);
        return (SearchResultsCanvas) Emu.current(m);
    }

    /** The range title: the text of the list's MessageDialog header. */
    static String title(BaseListScreen s) {
        // Null when the screen has no MessageDialog item.
        for (int i = 0; i < s.itemCount(); i++) if (s.itemAt(i) instanceof MessageDialog) return s.itemAt(i).text;
        return null;
    }

    /** The result of the first list item a screen shows. */
    static ResultItem shown(BaseListScreen s) {
        for (int i = 0; i < s.itemCount(); i++) if (s.itemAt(i) instanceof ListItem) return ((ListItem) s.itemAt(i)).result;
        return null;
    }

    static String field(ResultItem r, String name) { return (String) r.fields.get(name); }

    /** The first line that the list's row of result r shows. */
    static String firstLine(BaseListScreen s, Object r) {
        for (int i = 0; i < s.itemCount(); i++) if (s.itemAt(i) instanceof ListItem && ((ListItem) s.itemAt(i)).result == r)
            return ((TextNode) s.itemAt(i).node.getChild(0).getChild(0)).caption;
        return null;
    }

    /**
     * Math.min makes a log shorter than n, for example one from a restarted server, give an empty
     * list instead of an exception.
     */
    static List<String> since(int n, String name) throws Exception { List<String> l = Emu.log(name); return l.subList(Math.min(n, l.size()), l.size()); }

    /**
     * part is matched as a plain substring, not as a pattern.
     */
    static long count(List<String> l, String part) { return l.stream().filter(s -> s.contains(part)).count(); }

    /**
     * Lines of the stand-in's log ("requests" or "stats") since its line n that contain part; of the
     * statistics only this JVM's (its phone id), so that another client of the server counts for nothing.
     * Each test searches for terms that no other test sends.
     */
    static long sent(String log, int n, String part) {
        try {
            // Stats lines must also carry this JVM's phone id, so reports from other clients of
            // the server are not counted.
            String mine = log.equals("stats") ? "phoneid=" + DeviceInfo.getPhoneId() : "";
            return since(n, log).stream().filter(s -> s.contains(part) && s.contains(mine)).count();
        } catch (Exception e) {
            // A failed log read gives -1, which fails any check that expects a count and keeps an
            // await polling.
            return -1;
        }
    }

    /** Waits until the form's repeat guard lets the same command through again (it does once the form was hidden). */
    static void released(SearchForm f) throws Exception {
        // lastCommandHash is private, so it is read through reflection; 0 means the guard lets the
        // command through.
        java.lang.reflect.Field g = SearchForm.class.getDeclaredField("lastCommandHash");
        g.setAccessible(true);
        // The lambda catches the reflection exceptions because a BooleanSupplier cannot throw
        // checked exceptions.
        assertTrue("repeat guard released", Emu.await(() -> { try { return g.getInt(f) == 0; } catch (Exception e) { return false; } }));
    }

    @Test public void job01_startListsServices() throws Exception {
        BaseListScreen main = (BaseListScreen) Emu.current(Emu.start(SearchMIDlet.class));
        String keys = "";
        // Each key is followed by a space, so the expected string ends with one too.
        for (int i = 0; i < main.itemCount(); i++) keys += ((ListItem) main.itemAt(i)).key + " ";
        assertEquals("NokiaSearch Yahoo Yandex Baidu Msn_post FollowUp Browser category ", keys);
    }

    @Test public void job02_formShowsConfiguredItems() throws Exception {
        MIDlet m = open("NokiaSearch");
        Form f = (Form) Emu.current(m);
        assertTrue(f instanceof SearchForm);
        assertEquals("searchTerms", f.get(0).getLabel());
        ChoiceGroup choice = null;
        boolean button = false;
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) choice = (ChoiceGroup) f.get(i);
            // NavigationButton is recognised by its simple class name.
            button |= f.get(i).getClass().getSimpleName().equals("NavigationButton");
        }
        // choice is the last ChoiceGroup on the form.
        assertEquals("language choice", "English Deutsch", choice.getString(0) + " " + choice.getString(1));
        assertTrue("search button", button);
        // Selecting the second entry must turn into lang=de in the request.
        choice.setSelectedIndex(1, true);
        int n = Emu.log("requests").size();
        search(m, "ampere");
        assertEquals("the choice reaches the request", 1, sent("requests", n, "GET /nokia?q=ampere&lang=de&"));
    }

    @Test public void job03_searchShowsRankedResults() throws Exception {
        int n = Emu.log("requests").size();
        SearchResultsCanvas r = search(open("NokiaSearch"), "inland");
        // The header text is 149 followed by the shown range, 1-10, and the total, 17.
        assertEquals("149 (1-10/17)", title(r));
        assertEquals(10, r.items.size());
        ResultItem first = (ResultItem) r.items.elementAt(0);
        assertEquals("Tampere - Official site", field(first, "title"));
        // SYSTEM_INDEXING_AUTO numbers the results of the first page from 1 to 10.
        assertEquals("1", field(first, "SYSTEM_INDEXING_AUTO"));
        assertEquals("10", field((ResultItem) r.items.elementAt(9), "SYSTEM_INDEXING_AUTO"));
        assertEquals(1, sent("requests", n, "GET /nokia?q=inland&lang=en&"));
    }

    @Test public void job04_pagingFetchesFurtherPages() throws Exception {
        MIDlet m = open("NokiaSearch");
        SearchForm f = (SearchForm) Emu.current(m);
        SearchResultsCanvas firstPage = search(m, "finlan");
        int n = Emu.log("requests").size();
        // RIGHT fetches the next page into a new canvas holding results 11 to 17.
        Emu.key(m, RIGHT);
        SearchResultsCanvas secondPage = loaded(m, firstPage);
        assertEquals("149 (11-17/17)", title(secondPage));
        assertEquals("Oulu - Encyclopedia entry", field((ResultItem) secondPage.items.elementAt(0), "title"));
        // Page 2 is asked for with i=11, the first position after the 10 results of page 1.
        assertEquals(1, sent("requests", n, "q=finlan&lang=en&i=11"));
        Emu.key(m, RIGHT);
        // On the last page a further RIGHT must send no request within 1 s and leave the same
        // canvas on show.
        assertFalse("nothing after the last page", Emu.await(() -> sent("requests", n, "GET /nokia?q=finlan&") > 1, 1000));
        assertSame(secondPage, Emu.current(m));
        // The command labelled 157 leads back to the same form.
        assertTrue(Emu.fire(m, "157") && Emu.await(() -> Emu.current(m) == f));
        // Until the repeat guard is released the form would not take the next submit of the same
        // command.
        released(f);
        SearchResultsCanvas list = search(m, "nland");
        Emu.key(m, LEFT);
        // LEFT adds the next results to the same canvas instead of replacing it, so its title then
        // shows the range 1-17.
        assertTrue("Left adds the next results to the same list", Emu.await(() -> "149 (1-17/17)".equals(title(list)) && list.items.size() == 17));
        assertSame(list, Emu.current(m));
    }

    @Test public void job05_stopCancelsSearch() throws Exception {
        MIDlet m = open("NokiaSearch");
        Form f = (Form) Emu.current(m);
        int n = Emu.log("requests").size(), reports = Emu.log("stats").size();
        ((TextField) f.get(0)).setString("inlan slow"); // the stand-in answers 1 s late
        Emu.fire(m, "122");
        // Waits until the request has gone out, so the cancel that follows hits a running search.
        assertTrue("asked", Emu.await(() -> sent("requests", n, "q=inlan%20slow&") == 1));
        assertTrue(Emu.fire(m, "157"));
        assertTrue("form again", Emu.await(() -> Emu.current(m) == f));
        // For 2.5 s, longer than the server's 1 s delay, neither a result list nor a stats report
        // may appear; in the stats line the terms read q=inlan+slow.
        assertFalse("the late answer is dropped: no list, no search report",
                Emu.await(() -> Emu.current(m) != f || sent("stats", reports, "q=inlan+slow") > 0, 2500));
    }

    @Test public void job06_detailStepsThroughResults() throws Exception {
        MIDlet m = open("NokiaSearch");
        SearchResultsCanvas r = search(m, "finland");
        Emu.fire(m, "165");
        assertTrue("detail", Emu.await(() -> Emu.current(m) instanceof DetailedResultView));
        DetailedResultView d = (DetailedResultView) Emu.current(m);
        // The detail view opens on the first result of the list.
        assertSame(r.items.elementAt(0), shown(d));
        // The cell count is compared after stepping back, so showing a result again must add no
        // cells.
        int cells = d.itemCount();
        Emu.display(m).commandAction(ResultScreen.nextCommand, d);
        assertTrue("next", Emu.await(() -> shown(d) == r.items.elementAt(1) && title(d).endsWith("(2/17)")));
        Emu.display(m).commandAction(ResultScreen.previousCommand, d);
        assertTrue("previous", Emu.await(() -> shown(d) == r.items.elementAt(0)));
        assertEquals("a result seen again is shown once", cells, d.itemCount());
        assertTrue(Emu.fire(m, "156"));
        assertTrue("back", Emu.await(() -> Emu.current(m) == r));
        DetailedResultView own = new DetailedResultView((SearchMIDlet) m, (SearchMIDlet) m, new SessionManager()); // owns itself, as restored
        ResultItem a = new ResultItem(), unloaded = new ResultItem(), c = new ResultItem();
        // Only the middle item is marked false; the checks below show nextResult and
        // previousResult stepping over it.
        unloaded.marked = false;
        own.showItem(a); own.showItem(unloaded); own.showItem(c);
        own.currentItem = a;
        assertSame("next steps over an unloaded result", c, own.nextResult());
        own.currentItem = c;
        assertSame("previous too", a, own.previousResult());
    }

    @Test public void job07_linkCodesMakePlatformRequests() throws Exception {
        MIDlet m = open("NokiaSearch");
        search(m, "oulu");
        assertTrue("share command of the first result", Emu.fire(m, "162"));
        // Share sends the result's url as the body of an sms: request that has no number.
        assertTrue("share", Emu.await(() -> Emu.requests.contains("sms:?body=http://127.0.0.1:18080/pages/oulu.html")));
        Emu.fire(m, "165");
        assertTrue("detail", Emu.await(() -> Emu.current(m) instanceof DetailedResultView));
        DetailedResultView d = (DetailedResultView) Emu.current(m);
        String page = "http://127.0.0.1:18080/pages/oulu.html";
        // For a result without a phone number, select (165) and call (117) both open the page, so
        // its URL is in requests twice.
        assertTrue("no phone: select and call reach the view link", Emu.fire(m, "165") && Emu.fire(m, "117")
                && Emu.await(() -> Emu.requests.indexOf(page) != Emu.requests.lastIndexOf(page)));
        assertFalse(Emu.requests.contains("tel:"));
        // Steps on to the fourth of five results; that one has a phone number, so call and sms
        // then give tel: and sms: requests.
        for (int i = 2; i <= 4; i++) {
            Emu.display(m).commandAction(ResultScreen.nextCommand, d);
            String at = "(" + i + "/5)";
            assertTrue(Emu.await(() -> title(d).endsWith(at)));
        }
        assertEquals("Oulu City Library", field(shown(d), "title"));
        assertTrue("call", Emu.fire(m, "117") && Emu.await(() -> Emu.requests.contains("tel:+358855847400")));
        assertTrue("sms", Emu.fire(m, "110") && Emu.await(() -> Emu.requests.contains("sms:+358855847400")));
        MIDlet y = open("Yahoo");
        search(y, "cathedral");
        // DOWN moves the focus to the next result before the detail opens; command 113 then opens
        // that result's image.
        Emu.key(y, DOWN);
        Emu.fire(y, "165");
        assertTrue(Emu.await(() -> Emu.current(y) instanceof DetailedResultView));
        assertTrue("view image", Emu.fire(y, "113") && Emu.await(() -> Emu.requests.contains("http://127.0.0.1:18080/img/tampere-cathedral-photo.png")));
        // The link carries code 513 with a value, which must come out as a mailto: request.
        LinkHandler.getInstance().open("search://C2A?C2Aid=513&Version=1.0&513=a@b.fi", (SearchMIDlet) m); // no result has a mail address
        assertEquals("mailto:a@b.fi", Emu.requests.lastElement());
    }

    @Test public void job08_eachEngineFillsTheCanvas() throws Exception {
        // Each service with the request its search must produce; Msn_post sends its query as a
        // POST body.
        String[][] cases = { { "NokiaSearch", "GET /nokia?q=ulu&" }, { "Yahoo", "GET /yahoo?query=ulu&" },
                { "Yandex", "GET /yandex?query=ulu&" }, { "Baidu", "GET /baidu?word=ulu&" }, { "Msn_post", "POST /msn body: msn?query=ulu&" } };
        for (String[] c : cases) {
            int n = Emu.log("requests").size();
            SearchResultsCanvas r = search(open(c[0]), "ulu");
            assertTrue(c[0] + " results", r.items.size() >= 2);
            assertEquals(c[0] + " request", 1, sent("requests", n, c[1]));
        }
    }

    @Test public void job09_followUpMergesTopAndBottom() throws Exception {
        int n = Emu.log("requests").size();
        SearchResultsCanvas r = search(open("FollowUp"), "in");
        // The FollowUp service sends its query to the /fallback address.
        assertEquals(1, sent("requests", n, "GET /fallback?q=in&"));
        // The two items at the top are news items; the /pages results follow and a news item ends
        // the list.
        assertTrue(field((ResultItem) r.items.elementAt(0), "url").contains("news-"));
        assertTrue(field((ResultItem) r.items.elementAt(1), "url").contains("news-"));
        assertTrue(field((ResultItem) r.items.elementAt(2), "url").contains("/pages/tampere"));
        // Top items show their title alone, while the first ranked result starts with "1. ".
        assertEquals("no rank, no placeholder", field((ResultItem) r.items.elementAt(0), "title"), firstLine(r, r.items.elementAt(0)));
        assertEquals("1. " + field((ResultItem) r.items.elementAt(2), "title"), firstLine(r, r.items.elementAt(2)));
        assertTrue(field((ResultItem) r.items.lastElement(), "url").contains("news-oulu"));
    }

    @Test public void job10_sameSearchServedFromCache() throws Exception {
        MIDlet m = open("NokiaSearch");
        SearchForm f = (SearchForm) Emu.current(m);
        SearchResultsCanvas r = search(m, "elsinki");
        Emu.fire(m, "157");
        // Waits for the form and for no search to be running, so the second search cannot be cut
        // short by the first.
        assertTrue(Emu.await(() -> Emu.current(m) == f && !SearchResultsCanvas.running));
        released(f);
        int n = Emu.log("requests").size();
        SearchResultsCanvas again = search(m, "elsinki");
        assertNotSame(r, again);
        assertEquals(r.items.size(), again.items.size());
        // The second search shows a new canvas with the same number of items yet sends no request,
        // so its results come from the cache.
        assertEquals(0, sent("requests", n, "q=elsinki"));
    }

    @Test public void job11_browserFieldOpensBuiltUrl() throws Exception {
        MIDlet m = open("Browser");
        int n = Emu.log("stats").size();
        ((TextField) ((Form) Emu.current(m)).get(0)).setString("sauna");
        Emu.fire(m, "122");
        // The Browser service opens the built URL with platformRequest instead of showing results,
        // and still sends one stats report with the terms.
        assertTrue(Emu.await(() -> Emu.requests.contains("http://127.0.0.1:18080/pages/sauna.html")));
        assertTrue("search report with the terms", Emu.await(() -> sent("stats", n, "q=sauna") == 1));
    }

    @Test public void job12_queryAndResultNodes() throws Exception {
        SearchMIDlet m = (SearchMIDlet) open("NokiaSearch");
        QueryPageHandler q = new QueryPageHandler();
        q.hint = "turku";
        q.visibility = 1;
        // A QueryPageHandler with the hint turku and visibility 1 starts a search for the hint
        // when given key 4.
        assertTrue(q.dispatchKey(m, 4));
        SearchResultsCanvas r = loaded(m, null);
        assertEquals("Turku - Official site", field((ResultItem) r.items.elementAt(0), "title"));
        int n = Emu.log("stats").size();
        SearchResultNode node = new SearchResultNode();
        node.style.title = "T1";
        node.active = 1;
        // A result node with title T1 and active 1 shows a screen titled T1 on key 3 and sends a
        // cmd=result report.
        assertTrue(node.dispatchKey(m, 3));
        Emu.settle(m);
        assertEquals("T1", Emu.current(m).getTitle());
        assertTrue(Emu.await(() -> sent("stats", n, "cmd=result") == 1));
    }

    @Test public void job13_categoryPreference() throws Exception {
        MIDlet m = Emu.start(SearchMIDlet.class);
        BaseListScreen main = (BaseListScreen) Emu.current(m);
        // The same walk as open, but towards the category item, which opens a CategoryForm.
        for (int i = 0; i < 12 && !"category".equals(((ListItem) main.itemAt(main.currentIndex())).key); i++) Emu.key(m, DOWN);
        Emu.fire(m, "165");
        CategoryForm c = (CategoryForm) Emu.current(m);
        // DOWN and select choose an entry of the form; an Alert confirms it, and the mark then
        // holds NokiaSearch.
        Emu.key(m, DOWN);
        Emu.fire(m, "165");
        assertTrue("says so", Emu.current(m) instanceof Alert);
        assertEquals("NokiaSearch", Settings.getMark());
        // A restart on the same storage opens the remembered service's form at once instead of the
        // main list.
        MIDlet again = Emu.restart(SearchMIDlet.class);
        assertTrue("remembered service opens", Emu.current(again) instanceof SearchForm);
    }

    @Test public void job14_historyAutofillsTheForm() throws Exception {
        MIDlet m = open("Yahoo");
        search(m, "castle");
        // After a restart the search field of the same service is filled with the terms searched
        // last.
        MIDlet again = open(Emu.restart(SearchMIDlet.class), "Yahoo");
        SearchForm f = (SearchForm) Emu.current(again);
        assertEquals("castle", ((TextField) f.get(0)).getString());
        f.saveFormState();
        f.restoreFormState(); // the saved text over the autofilled field
        assertEquals("castle", ((TextField) f.get(0)).getString());
    }

    @Test public void job15_statisticsReportsReachTheServer() throws Exception {
        int n = Emu.log("stats").size();
        MIDlet m = open("NokiaSearch");
        search(m, "oul");
        // SELECT opens the detail view and nextCommand steps on; between them at least one
        // cmd=result report must reach the server.
        Emu.display(m).commandAction(ResultScreen.SELECT, Emu.current(m));
        assertTrue("detail", Emu.await(() -> Emu.current(m) instanceof DetailedResultView));
        Emu.display(m).commandAction(ResultScreen.nextCommand, Emu.current(m));
        // Exactly one search report, carrying the terms, is expected.
        assertTrue(Emu.await(() -> sent("stats", n, "cmd=search") == 1 && sent("stats", n, "q=oul&") == 1 && sent("stats", n, "cmd=result") >= 1));
    }

    @Test public void job16_helpViewExit() throws Exception {
        MIDlet m = open("NokiaSearch");
        Form f = (Form) Emu.current(m);
        // The command labelled 160 shows a form whose first item has the text 143; 156 then
        // returns to the same form.
        Emu.fire(m, "160");
        assertEquals("143", ((StringItem) ((Form) Emu.current(m)).get(0)).getText());
        Emu.fire(m, "156");
        assertSame(f, Emu.current(m));
        assertTrue("view command", Emu.fire(m, "113"));
        // The view command opens the provider address as a platform request.
        assertEquals("the provider address", "http://127.0.0.1:18080/", Emu.requests.lastElement());
        // The command labelled 0 exits; the MIDlet's context is gone once it has.
        Emu.display(m).commandAction(Emu.command(m, "0"), f);
        assertTrue("exit", Emu.await(() -> org.microemu.MIDletBridge.getMIDletContext(m) == null));
        // Exit saved the form, so a restart opens it again instead of the main list.
        assertTrue("exit saved the form", Emu.current(Emu.restart(SearchMIDlet.class)) instanceof SearchForm);
    }

    @Test public void job17_savedStateRestored() throws Exception {
        MIDlet m = open("NokiaSearch");
        ResultScreen.initialized = false; // static state starts afresh with each run of the app, not with each test
        SearchResultsCanvas firstPage = search(m, "finland");
        Emu.key(m, RIGHT);
        loaded(m, firstPage);
        // DOWN and select open a result of page 2, and RIGHT in the detail view then steps to
        // result 13 of 17.
        Emu.key(m, DOWN);
        Emu.fire(m, "165");
        assertTrue(Emu.await(() -> Emu.current(m) instanceof DetailedResultView));
        DetailedResultView d = (DetailedResultView) Emu.current(m);
        Emu.key(m, RIGHT);
        assertTrue("stepped", Emu.await(() -> title(d).endsWith("(13/17)")));
        String result = field(shown(d), "title");
        // pauseApp saves the state; a restart must reopen the same detail view at the same result.
        org.microemu.MIDletBridge.getMIDletAccess(m).pauseApp();
        MIDlet again = Emu.restart(SearchMIDlet.class);
        DetailedResultView restored = (DetailedResultView) Emu.current(again);
        assertTrue(title(restored), title(restored).endsWith("(13/17)"));
        assertEquals(result, field(shown(restored), "title"));
        // Back (156) leads to the restored list of page 2, and 157 from there to the form.
        Emu.fire(again, "156");
        SearchResultsCanvas r = (SearchResultsCanvas) Emu.current(again);
        assertEquals("149 (11-17/17)", title(r));
        assertEquals("Oulu - Encyclopedia entry", field((ResultItem) r.items.elementAt(0), "title"));
        Emu.fire(again, "157");
        assertTrue(Emu.await(() -> Emu.current(again) instanceof SearchForm));
        assertEquals("the form keeps its terms", "finland", ((TextField) ((Form) Emu.current(again)).get(0)).getString());
        SearchResultsCanvas list = search(again, "finland");
        // Moves the focus down at most 20 times until it rests on a HeaderLabel, the page header.
        for (int i = 0; i < 20 && !(list.itemAt(list.currentIndex()) instanceof HeaderLabel); i++) Emu.key(again, DOWN);
        org.microemu.MIDletBridge.getMIDletAccess(again).pauseApp();
        MIDlet third = Emu.restart(SearchMIDlet.class);
        // The list restored with the focus on the header holds the 10 items of the first page.
        assertEquals("saved with the focus on the page header", 10, ((SearchResultsCanvas) Emu.current(third)).items.size());
    }
}
