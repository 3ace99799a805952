/*
 * Checks how SearchMIDlet turns a service configuration into behaviour: the tags read from
 * rules.xml, URLs built from templates in three encodings, the two indexing modes, the result-list
 * and answer caches, the title of a result range, and searches that find nothing. Before each
 * test, start stores a freshly started SearchMIDlet in m. The tests pass m to searches or fire
 * commands at it through Emu. Whether the network or the statistics address was used is judged
 * from the requests and stats logs, read with Emu.log and the JobsTest helpers, often counting
 * only entries after a size noted just before the step under test.
 */
package unnamed;

import static org.junit.Assert.*;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.NokiaSearch;
import java.util.List;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: configuration tags, URL building, indexing, the range title, the caches, empty answers. */
public class RulesTest {
    SearchMIDlet m;

    @Before public void start() throws Exception { m = (SearchMIDlet) Emu.start(SearchMIDlet.class); }

    /** src/test/resources/rules.xml, read as the MIDlet reads a service. */
    Category rules() { return XmlUtils.readConfig("/rules.xml", 1005); }

    /**
     * The Category read by rules() is checked tag by tag: engine and fallback plugins, request
     * settings, category templates, then the form elements and, after loadResults, the result
     * templates.
     */
    @Test public void configurationParserReadsSettingsFormAndTemplateTags() throws Exception {
        Category c = rules();
        assertEquals("Rules", c.title);
        assertEquals("K is lower-cased", "http://127.0.0.1:18080/", c.getDefaultUrl());
        assertTrue("unknown H falls back", c.source instanceof NokiaSearch);
        // The fallback must be a second NokiaSearch instance rather than the source object itself,
        // and the source's host must point back at the Category.
        assertTrue("separate fallback plugin", c.fallbackSource instanceof NokiaSearch && c.fallbackSource != c.source);
        assertSame(c, c.source.host);
        // A stream that ends inside the H element is parsed into a Category made from a path
        // alone. The source must still come out as NokiaSearch, the same outcome as for an unknown
        // engine name.
        Category cut = new Category("/cut.xml"); // a document cut short in the engine name
        SearchConfigParser.parseSettings(cut, XmlUtils.createParser(new java.io.ByteArrayInputStream("<s><H>Yahoo".getBytes())));
        assertTrue("unread H falls back", cut.source instanceof NokiaSearch);
        assertEquals("rules", c.uid);
        assertEquals("ISO-8859-1", 10001, c.encoding);
        assertEquals("POST", c.httpMethod);
        assertEquals("http://127.0.0.1:18080/yandex/time", c.timeUrl);
        assertEquals("secret", c.secretPrefix);
        assertEquals("fallback?q={searchTerms}", c.getFallbackUrl());
        assertEquals(1, c.getPrevCount());
        assertEquals(3, c.getNextCount());
        // setCategory decides which template getUrlTemplate returns: "local" has its own, while
        // "other" has none and gets the DEF_CAT template. The category is set back to DEF_CAT
        // before the form checks.
        c.setCategory("local");
        assertEquals("a z category's own template", "nokia?local={searchTerms}", c.getUrlTemplate());
        c.setCategory("other");
        assertTrue("else DEF_CAT's", c.getUrlTemplate().startsWith("nokia?q={searchTerms}&i="));
        c.setCategory("DEF_CAT");
        // form tags: C by bc, bh with a9 entries (a2 = selected), A search
        Element f = c.root;
        assertEquals(5, f.getChildCount());
        assertEquals(1002, ((SearchItem) f.getChild(0)).itemType);
        assertEquals("town", ((SearchItem) f.getChild(1)).name);
        // The value keeps its non-ASCII character as read; the URL test below shows how each
        // encoding escapes it.
        assertEquals("Hämeen linna", ((SearchItem) f.getChild(1)).value);
        CategoryEntry lang = (CategoryEntry) f.getChild(2);
        assertEquals(106, lang.type);
        assertEquals(2, lang.style);
        assertEquals("lang", lang.name);
        assertEquals("fi fi", lang.getValue());
        assertEquals(1003, ((SearchItem) f.getChild(3)).itemType);
        assertEquals(112, f.getChild(4).type);
        assertEquals("[{searchTerms}, {town}, {lang}, {site}]", c.keywords.toString());
        // G and E templates are parsed when the form loads its results
        assertEquals(0, c.groupList.getChildCount());
        new SearchForm(c, m).loadResults();
        // groupList was empty before loadResults, so its last child is taken as the group that
        // loadResults added. That group's first grandchild keeps the quoted 'title' label, and the
        // 'abstract' label lands under entryList.
        Element s = c.groupList.getChild(c.groupList.getChildCount() - 1);
        assertEquals(108, s.type);
        assertEquals(109, s.getChild(0).type);
        assertEquals("'title'", s.getChild(0).getChild(0).label);
        assertEquals("'abstract'", c.entryList.getChild(0).getChild(0).getChild(0).label);
    }

    /**
     * One buildUrl call, with start 20 and third argument 3, is tried in three encodings. It must
     * give i=20 and p=2. The base is the /alt/ address, not the default URL checked in the parser
     * test.
     */
    @Test public void urlBuildingFillsPlaceholdersEncodesParamsAndTakesTheVanillaBase() throws Exception {
        Category c = rules();
        ResultFetcher f = new ResultFetcher(new ScreenNavigator(), c);
        String rest = "nokia?q=x&i=20&p=2&t=";
        // With encoding 10001 the ä of the town value becomes the single byte %E4; with 10002 it
        // becomes the two UTF-8 bytes %C3%A4; with -1 nothing is escaped, spaces included.
        assertEquals("ISO-8859-1", "http://127.0.0.1:18080/alt/" + rest + "H%E4meen%20linna&l=fi%20fi", f.buildUrl("x", 20, 3));
        c.encoding = 10002;
        assertEquals("UTF-8", "http://127.0.0.1:18080/alt/" + rest + "H%C3%A4meen%20linna&l=fi%20fi", f.buildUrl("x", 20, 3));
        c.encoding = -1;
        assertEquals("none", "http://127.0.0.1:18080/alt/" + rest + "Hämeen linna&l=fi fi", f.buildUrl("x", 20, 3));
        // The encoding goes back to 10001 before the search, so the POST body below is checked
        // against ISO-8859-1 escapes, where "Hämeen" gives H%E4meen.
        c.encoding = 10001;
        // a search encodes the terms too, and POSTs the built URL less the base URL to the POST address
        List<String> req = EnginesTest.during(() -> f.search("Hämeen", 0, 1, m));
        assertEquals(req.toString(), 1, JobsTest.count(req, "POST /msn body: alt/nokia?q=H%E4meen&i=0&p=0&t=H%E4meen%20linna&l=fi%20fi"));
    }

    /** rules.xml with its 'title' template labelled with an indexing mode, templates loaded. */
    Category indexing(String mode) {
        Category c = rules();
        // Prefixing the 'title' label with the mode name is how each indexing test picks AUTO or
        // TYPE numbering from the one resource file.
        c.markup = c.markup.replace("'title'", "'" + mode + "'. 'title'");
        new SearchForm(c, m).loadResults();
        return c;
    }

    /** A NokiaSearch page fed through the answer cache: untyped ("ds") and typed "news" items in turn. */
    static ResultList indexed(Category c, ScreenNavigator nav, SearchMIDlet m, String terms) {
        ResultFetcher f = new ResultFetcher(nav, c);
        StringBuilder rss = new StringBuilder("<rss><channel><nsp:channelExt numRsltPp=\"10\" sIndx=\"1\"/><nsp:mRslt cat=\"tot\" n=\"5\"/>");
        // Even i gives items 2 and 4 the news type, so list positions 1 and 3 are typed and
        // positions 0, 2 and 4 are not.
        for (int i = 1; i <= 5; i++) rss.append("<item><title>t" + i + "</title>" + (i % 2 == 0 ? "<nsp:itemExt type=\"news\"/>" : "") + "</item>");
        // The answer is stored under exactly the URL that the search on the next line builds from
        // the same terms, start and page. The search then finds it in ResultCache instead of
        // asking the server.
        ResultCache.put(f.buildUrl(terms, 0, 1), rss.append("</channel></rss>").toString());
        return f.search(terms, 0, 1, m);
    }

    @Test public void indexingAutoSharesOneCounterTypeCountsEachType() throws Exception {
        Category c = indexing("SYSTEM_INDEXING_AUTO");
        ScreenNavigator nav = new ScreenNavigator();
        ResultList l = indexed(c, nav, m, "auto");
        assertEquals(5, l.getSize());
        // In AUTO mode one counter numbers the untyped items at positions 0, 2 and 4 as 1, 2 and
        // 3. The news items at positions 1 and 3 get only a TYPE number, 1 and 2.
        String[] auto = { "1", null, "2", null, "3" }, type = { null, "1", null, "2", null };
        for (int i = 0; i < 5; i++) {
            assertEquals("AUTO rank " + i, auto[i], EnginesTest.f(l, i, "SYSTEM_INDEXING_AUTO"));
            assertEquals("news has no template: TYPE rank " + i, type[i], EnginesTest.f(l, i, "SYSTEM_INDEXING_TYPE"));
        }
        assertFalse("a type without template is not marked", l.getResult(1).marked);
        assertEquals(2, l.resultCount);
        // nav.count is the last AUTO number, 3, not the five items on the page.
        assertEquals("count = last AUTO rank", 3, nav.count);

        Category t = indexing("SYSTEM_INDEXING_TYPE");
        ScreenNavigator tn = new ScreenNavigator();
        l = indexed(t, tn, m, "type"); // other terms: the list of the first is cached under its URL
        for (int i = 0; i < 5; i++) assertNull(EnginesTest.f(l, i, "SYSTEM_INDEXING_AUTO"));
        // In TYPE mode no item has an AUTO number. Position 4, the third untyped item, gets 3, and
        // position 3, the second news item, gets 2.
        assertEquals("3", EnginesTest.f(l, 4, "SYSTEM_INDEXING_TYPE"));
        assertEquals("2", EnginesTest.f(l, 3, "SYSTEM_INDEXING_TYPE"));
        // The rule in the message, worked through: three marked items times a page length of 10
        // gives 30.
        assertEquals("count = marked items x page length", 30, tn.count);
    }

    @Test public void cachedListAndCachedAnswerSkipNetworkAndStatistics() throws Exception {
        Category c = EnginesTest.config("NokiaSearch");
        // The stats log size is noted first, so only reports caused by this test are counted.
        int stats = Emu.log("stats").size();
        ScreenNavigator first = new ScreenNavigator();
        ResultList l = new ResultFetcher(first, c).search("urku", 0, 1, m);
        assertTrue(Emu.await(() -> JobsTest.sent("stats", stats, "q=urku") == 1));
        ScreenNavigator again = new ScreenNavigator();
        ResultList[] r = new ResultList[1];
        // Repeating the search with the same terms and page must return the identical ResultList
        // and copy its total, page size and offset into the new navigator, with no request to
        // /nokia.
        List<String> q = EnginesTest.during(() -> r[0] = new ResultFetcher(again, c).search("urku", 0, 1, m));
        assertEquals(q.toString(), 0, JobsTest.count(q, "/nokia?q=urku&"));
        assertSame("the list itself", l, r[0]);
        assertEquals(first.total, again.total);
        assertEquals(first.pageSize, again.pageSize);
        assertEquals(first.offset, again.offset);
        assertEquals("marked results", 5, again.count);
        ScreenNavigator expired = new ScreenNavigator();
        // A cacheTimeout of -1 makes the page-2 list expire at once. The next page-2 search must
        // therefore build a new list, which the answer cache still fills without a request.
        expired.cacheTimeout = -1;
        ResultList kept = new ResultFetcher(expired, c).search("urku", 0, 2, m); // another page: fetched, its list kept for no time
        int n = Emu.log("requests").size();
        ResultList read = new ResultFetcher(new ScreenNavigator(), c).search("urku", 0, 2, m);
        assertNotSame("an expired list is read again", kept, read);
        assertEquals("the answer cache serves it", 5, read.getSize());
        assertEquals(0, JobsTest.sent("requests", n, "/nokia?q=urku&"));
        // The page-1 and page-2 fetches give two statistics reports. Waiting up to 1000 ms without
        // a third report shows that the answer served from the cache sent none.
        assertTrue(Emu.await(() -> JobsTest.sent("stats", stats, "q=urku") == 2));
        assertFalse("no statistics for cached answers", Emu.await(() -> JobsTest.sent("stats", stats, "q=urku") > 2, 1000));
    }

    @Test public void rangeTitleFollowsBaseModeAndTotal() throws Exception {
        SearchResultsCanvas r = JobsTest.search(JobsTest.open(m, "NokiaSearch"), "tampere");
        ScreenNavigator p = r.pager;
        // In the first two cases, base 1 with offset 11 and base 0 with offset 10 both show 11-20
        // of 57, so the shown range is 1-based whatever the base. In ITEM mode, offset 1 with page
        // size 15 gives 1-15.
        Object[][] cases = { { 1, ScreenNavigator.PAGE, 11, 10, 57, "149 (11-20/57)" }, { 0, ScreenNavigator.PAGE, 10, 10, 57, "149 (11-20/57)" },
                { 1, ScreenNavigator.ITEM, 1, 15, 57, "149 (1-15/57)" } };
        for (Object[] k : cases) {
            p.base = (Integer) k[0]; p.mode = (Integer) k[1]; p.offset = (Integer) k[2]; p.pageSize = (Integer) k[3]; p.total = (Integer) k[4];
            r.showResults(false, false);
            Emu.settle(m);
            assertEquals(k[5], JobsTest.title(r));
        }
    }

    @Test public void searchWithNoResultsAndEmptySearchField() throws Exception {
        JobsTest.open(m, "NokiaSearch");
        SearchForm f = (SearchForm) Emu.current(m);
        Category c = m.getActivePlugin();
        SearchResultsCanvas r = JobsTest.search(m, "zzzz");
        assertEquals(0, r.items.size());
        // With no results the title is the bare 149 without a range, and the term is still stored
        // in the search history.
        assertEquals("no range without results", "149", JobsTest.title(r));
        assertEquals(0, r.pager.total);
        assertEquals("zzzz", c.searchHistory.latest());
        // Firing 157 must bring back the same SearchForm f, so the second search starts from the
        // form the first one came from.
        Emu.fire(m, "157");
        assertTrue(Emu.await(() -> Emu.current(m) == f));
        JobsTest.released(f);
        // Three spaces are still sent, escaped as %20%20%20, and find nothing. Unlike zzzz they
        // are not added to the history, which keeps one term.
        int n = Emu.log("requests").size();
        ((TextField) f.get(0)).setString("   ");
        Emu.fire(m, "122");
        SearchResultsCanvas blank = JobsTest.loaded(m, r);
        assertEquals("a blank search finds nothing", 0, blank.items.size());
        assertEquals(1, JobsTest.sent("requests", n, "GET /nokia?q=%20%20%20&"));
        assertEquals("a blank search is not kept in the history", "zzzz", c.searchHistory.latest());
        assertEquals(1, c.searchHistory.terms.size());
    }
}
