/*
 * Checks, without the UI, how each engine's configuration turns that engine's answer into a
 * ResultList. config reads a shipped configuration through XmlUtils.readConfig and has a
 * SearchForm load its result templates. fetch then asks the local server for one page through
 * ResultFetcher, leaving the navigator in nav for later assertions, while read feeds a literal
 * answer straight into the plugin. during keeps the server's request-log lines written while some
 * code ran, so a test can check the exact URL or POST body an engine built. A new MIDlet is
 * started before each test, and the Country and MCC properties that tests set are cleared after
 * it.
 */
package unnamed;

import static org.junit.Assert.*;

import com.nokia.mid.appl.search.SearchMIDlet;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each plugin's reading of its engine's answer, fetched from the stand-in through ResultFetcher as the MIDlet fetches. */
public class EnginesTest {
    static SearchMIDlet m;
    /**
     * The navigator of the latest fetch, read by tests for its total, offset and pageSize.
     */
    ScreenNavigator nav;

    @Before public void start() throws Exception { m = (SearchMIDlet) Emu.start(SearchMIDlet.class); }

    /**
     * Tests set these system properties to steer the region and culture parameters; clearing them
     * keeps one test's choice out of the next.
     */
    @After public void clear() { System.clearProperty("Country"); System.clearProperty("MCC"); }

    /** The shipped configuration of a service with its result templates loaded, as the form loads them. */
    static Category config(String key) {
        // 1005 is the mode CategoryForm passes; readConfig reads the same document for every mode.
        Category c = XmlUtils.readConfig("/config/" + key + ".xml", 1005);
        // readConfig leaves the result templates in the markup; loadResults parses them so that
        // the category's source plugin can read answers.
        new SearchForm(c, m).loadResults();
        return c;
    }

    /** One page as SearchMIDlet.fetch asks for it: a new navigator (base = the service's start), position and page number. */
    ResultList fetch(Category c, String terms, int position) {
        nav = new ScreenNavigator();
        nav.base = c.start;
        nav.position = position;
        // The page number is derived from the position: if base is 1 and pageLength 10, position
        // 11 gives (11 − 1) / 10 + 1 = 2.
        return new ResultFetcher(nav, c).search(terms, position, (position - nav.base) / nav.pageLength + 1, m);
    }

    /** The requests the stand-in received while r ran. */
    static List<String> during(Runnable r) throws Exception {
        // The log length before r runs; JobsTest.since then returns only the lines added after it.
        // Other clients may add lines too, so callers count matching lines rather than the whole
        // slice.
        int n = Emu.log("requests").size();
        r.run();
        return JobsTest.since(n, "requests");
    }

    /**
     * Field names are the template's names, such as title, url and abstract, or attribute paths
     * such as nsp:itemExt@type.
     */
    static String f(ResultList l, int i, String name) { return (String) l.getResult(i).fields.get(name); }

    static String type(ResultList l, int i) { return f(l, i, "nsp:itemExt@type"); }

    /** Titles of the engine's own results (untyped or "ds"), leaving out ads, answers and made-up items. */
    static List<String> regular(ResultList l) {
        List<String> t = new ArrayList<>();
        // Titles keep list order, so page 2 can be checked against page 1 for overlap and together
        // for completeness.
        for (int i = 0; i < l.getSize(); i++) if (type(l, i) == null || "ds".equals(type(l, i))) t.add(f(l, i, "title"));
        return t;
    }

    /** The service's plugin reading answer, sent as UTF-8, as parseResults reads one page. */
    static ResultList read(String key, String answer) throws Exception {
        // The plugin is reset and given the query x by hand, the state a fetch would leave before
        // reading an answer.
        SearchPlugin p = config(key).source;
        ResultList l = new ResultList();
        p.reset("x");
        p.query = "x";
        // When the header is not recognised nothing more is read and the list stays empty;
        // otherwise items are read until nextItem gives null, and each one has its fields copied
        // onto itself before it is added.
        if (p.parseResultSetHeader(l, new java.io.ByteArrayInputStream(answer.getBytes("UTF-8"))))
            for (ResultItem i; (i = p.nextItem()) != null; l.addResult(i)) p.copyFieldsFromMap(i.fields, i.fields);
        return l;
    }

    @Test public void baiduMsnAndYandexReadUtf8Text() throws Exception {
        // The text mixes Latin letters with diacritics, Cyrillic and CJK characters, so reading it
        // with any encoding other than UTF-8 would change it.
        String t = "Jyväskylä, Тампере, 坦佩雷: cities by the lakes Näsijärvi and Päijänne", x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // For this service the title is read at index 1, because another item comes first, as the
        // Baidu fetch test below shows with its IKnow entry at index 0.
        assertEquals(t, f(read("Baidu", x + "<response><WebResults count=\"1\" offset=\"0\" total=\"1\"><result><title>" + t
                + "</title></result></WebResults></response>"), 1, "title"));
        assertEquals(t, f(read("Msn_post", x + "<Responses><SourceResponse><Source>Web</Source><Total>1</Total><Results><Result><Title>" + t
                + "</Title></Result></Results></SourceResponse></Responses>"), 0, "title"));
        assertEquals(t, f(read("Yandex", x + "<yandexsearch><response><found priority=\"all\">1</found><results><grouping><group><title>" + t
                + "</title></group></grouping></results></response></yandexsearch>"), 0, "title"));
    }

    /**
     * An empty answer has no tag at all; the 5 s timeout turns a reader that keeps waiting for one
     * into a failure instead of a hang.
     */
    @Test(timeout = 5000) public void yahooEndsOnAnAnswerWithNoTag() throws Exception {
        assertEquals(0, read("Yahoo", "").getSize());
    }

    @Test public void nokiaSearchReadsChannelCountsAndUntypedItems() throws Exception {
        Category c = config("NokiaSearch");
        ResultList l = fetch(c, "tampere", 0);
        assertEquals("tot category sets the total", 7, l.total);
        assertEquals(10, l.resultsPerPage);
        assertEquals(1, l.firstResultPosition);
        assertEquals(7, l.getSize());
        assertEquals(0, l.resultCount);
        // Item 4 has the ds type, which counts as an ordinary result: it is marked, its link is
        // the url field, and resultCount stays 0.
        assertEquals("ds", type(l, 4));
        assertTrue(l.getResult(4).marked);
        assertEquals("Tampere Hall", f(l, 4, "title"));
        assertEquals("link is the url", "http://127.0.0.1:18080/pages/tampere-hall.html", f(l, 4, "url"));
        assertTrue(f(l, 4, "abstract").startsWith("Concert and congress centre"));
        // ResultFetcher.search also stores the page's total in the navigator.
        assertEquals(7, nav.total);
    }

    @Test public void yahooReadsResultSetAttributesClickUrlAndRegion() throws Exception {
        Category c = config("Yahoo");
        // Country FI must become region=fi in the request; the unknown country ZZ checked at the
        // end falls back to region=us.
        System.setProperty("Country", "FI");
        List<String> req = during(() -> assertEquals(2, fetch(c, "cathedral photo", 0).getSize()));
        // The space in the terms is sent as %20, and the first page starts at 0.
        assertEquals(1, JobsTest.count(req, "GET /yahoo?query=cathedral%20photo&start=0&region=fi"));
        ResultList l = fetch(c, "tampere", 0);
        assertEquals(7, l.total);
        // resultsPerPage comes from the answer's totalResultsReturned, 7 here, not from a fixed
        // page size.
        assertEquals("totalResultsReturned", 7, l.resultsPerPage);
        assertEquals(7, l.getSize());
        assertEquals("Tampere - Official site", f(l, 0, "title"));
        assertEquals("Url, not the Cache's Url", "http://127.0.0.1:18080/pages/tampere.html", f(l, 0, "url"));
        assertEquals("Summary", "Official city services, events and maps of Tampere, Finland.", f(l, 0, "abstract"));
        // Item 3 is an image result with only a ClickUrl, which then becomes its url.
        assertEquals("an image result has only a ClickUrl", "http://127.0.0.1:18080/pages/tampere-cathedral-photo.html", f(l, 3, "url"));
        System.setProperty("Country", "ZZ");
        assertEquals("unknown country", 1, JobsTest.count(during(() -> fetch(c, "market", 0)), "GET /yahoo?query=market&start=0&region=us"));
    }

    @Test public void yandexSignsTheRequestAndStripsHighlights() throws Exception {
        Category c = config("Yandex");
        ResultList[] l = new ResultList[1];
        List<String> req = during(() -> l[0] = fetch(c, "tampere", 0));
        assertTrue("time fetched", JobsTest.count(req, "GET /yandex/time") >= 1); // other clients may fetch it too
        String line = req.stream().filter(s -> s.startsWith("GET /yandex?query=tampere&")).findFirst().get();
        // The request must end with a 14-digit time and a password of lowercase hex digits.
        java.util.regex.Matcher t = java.util.regex.Pattern.compile("query=tampere&page=0&time=(\\d{14})&password=([0-9a-f]+)$").matcher(line);
        assertTrue(line, t.find());
        // The expected password is worked out again on the test side, from the MD5 of secretPrefix
        // followed by the time text taken from the request.
        byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest((c.secretPrefix + t.group(1)).getBytes("UTF-8"));
        assertEquals("standin", c.secretPrefix);
        // encode(digest(...)) as Yandex writes it: the hex text of the md5 digest, encoded again as hex
        String hex = String.format("%032x", new java.math.BigInteger(1, md5));
        // Encoding the 32-character hex digest again as hex gives 64 characters, two for each
        // character of the digest text.
        assertEquals("encode(digest(secret prefix + time))", String.format("%064x", new java.math.BigInteger(1, hex.getBytes("UTF-8"))), t.group(2));
        assertEquals("found priority=all", 7, l[0].total);
        assertEquals(1, l[0].firstResultPosition);
        assertEquals(7, l[0].getSize());
        assertEquals("hlword marks removed", "Tampere - Official site", f(l[0], 0, "title"));
        assertEquals("Official city services, events and maps of Tampere, Finland.", f(l[0], 0, "abstract"));
        assertEquals("http://127.0.0.1:18080/pages/tampere.html", f(l[0], 0, "url"));
    }

    @Test public void baiduReadsSectionHeaderIKnowItemAndAds() throws Exception {
        Category c = config("Baidu");
        ResultList[] l = new ResultList[1];
        List<String> req = during(() -> l[0] = fetch(c, "tampere", 0));
        String model = DeviceInfo.getDeviceModel(), hex = "";
        // The model parameter is the bytes of the model name in uppercase hex, two digits per
        // byte; for a model "N9" it would be 4E39.
        for (byte b : model.getBytes()) hex += String.format("%02X", b);
        assertEquals(1, JobsTest.count(req, "GET /baidu?word=tampere&pn=0&model=" + hex));
        ResultList r = l[0];
        assertEquals("WebResults@total", 7, r.total);
        assertEquals("WebResults@count", 7, r.resultsPerPage);
        // This answer's first position is 0, where the NokiaSearch and Yandex tests above get 1.
        assertEquals(0, r.firstResultPosition);
        // Nine items: the IKnow entry at index 0, the seven results at 1 to 7 and the ad at 8.
        assertEquals("IKnow link + 7 results + 1 ad", 9, r.getSize());
        assertEquals("IKnow", type(r, 0));
        assertFalse(r.getResult(0).marked);
        // The IKnow url holds the whole search URL with terms, paging and device parameters, so
        // only its ending is compared.
        assertTrue("IKnow address expanded as the search URL: " + f(r, 0, "url"), f(r, 0, "url").endsWith("word=tampere&pn=0&rn=10&srt=50&ua=nokia"
                + hex + "&uid=nokia" + DeviceInfo.getPhoneId() + "&pgid=APP_ID&ct=0&dq=" + DeviceInfo.getCountry()));
        assertEquals("the terms", "tampere", f(r, 0, "title"));
        assertEquals("Tampere - Official site", f(r, 1, "title"));
        assertEquals("Official city services, events and maps of Tampere, Finland.", f(r, 1, "abstract"));
        assertEquals("advertisement", type(r, 8));
        assertFalse(r.getResult(8).marked);
        assertEquals("Tampere hotels at the stand-in shop", f(r, 8, "title"));
        assertEquals("http://127.0.0.1:18080/pages/ad-tampere-hotels.html", f(r, 8, "url"));
        // resultCount here counts just the two extra items, the IKnow entry and the ad, not the
        // seven regular results.
        assertEquals("the IKnow item and the ad are extra results", 2, r.resultCount);
    }

    @Test public void msnPostsTheBodyAndPutsAdsAnswerAndSpellingBeforeWeb() throws Exception {
        Category c = config("Msn_post");
        // MCC 302 must give culture en-ca; the last check shows that without an MCC the culture is
        // en-us.
        System.setProperty("MCC", "302");
        ResultList[] l = new ResultList[1];
        List<String> req = during(() -> l[0] = fetch(c, "tamper", 0));
        // The server logs a POST with its body after "body:", so one line shows both the method
        // and the sent query.
        assertEquals("POST to the POST URL, the built URL less the base as body",
                1, JobsTest.count(req, "POST /msn body: msn?query=tamper&offset=0&culture=en-ca"));
        ResultList r = l[0];
        // The header items come first in the list, an ad, an inline answer and a spelling
        // suggestion, and the web results start at index 3.
        assertEquals("Advertisement", type(r, 0));
        assertEquals("inline", type(r, 1));
        assertEquals("Weather in Tampere: 5 C, cloudy", f(r, 1, "title"));
        assertEquals("spelling", type(r, 2));
        assertFalse(r.getResult(2).marked);
        assertEquals("Did you mean: tampere", f(r, 2, "abstract"));
        assertEquals("Web comes after the header items", "Tampere - Official site", f(r, 3, "title"));
        assertEquals("http://127.0.0.1:18080/pages/tampere.html", f(r, 3, "url"));
        // 10 items: the three header items plus the 7 web results.
        assertEquals(10, r.getSize());
        assertEquals("Web Total", 7, r.total);
        // 10 slots less the ad and the answer gives 10 − 2 = 8; the spelling item takes no slot.
        assertEquals("10 slots less ad and answer", 8, r.resultsPerPage);
        assertEquals(1, r.resultCount);
        System.clearProperty("MCC");
        assertEquals("no MCC", 1, JobsTest.count(during(() -> fetch(c, "oulu", 0)), "body: msn?query=oulu&offset=0&culture=en-us"));
    }

    /** Page 2 of each engine, asked for where SearchMIDlet.showPage asks (offset + pageSize), follows page 1 without gap or overlap. */
    @Test public void eachEngineFetchesTheNextPageByItsOwnParameter() throws Exception {
        // The page-2 parameter expected for each engine: Yahoo and Baidu send a start position,
        // Yandex a page index, and Msn_post an offset that is smaller because its first page held
        // fewer web results.
        String[][] cases = { { "Yahoo", "query=nlan&start=11&" }, { "Yandex", "query=nlan&page=1&" },
                { "Baidu", "word=nlan&pn=11&" }, { "Msn_post", "query=nlan&offset=9&" } }; // Msn: 10 slots less 1 ad and 1 answer
        for (String[] k : cases) {
            Category c = config(k[0]);
            // Page 1 starts where the service's configuration puts its default start.
            List<String> all = regular(fetch(c, "nlan", c.getDefaultStart()));
            // The position of page 2, computed from the navigator that the first fetch left
            // behind.
            int next = nav.offset + nav.pageSize;
            assertTrue(k[0] + " page 1", all.size() >= 8);
            ResultList[] nextPage = new ResultList[1];
            List<String> req = during(() -> nextPage[0] = fetch(c, "nlan", next));
            // Exactly one of the requests sent for page 2 carries the engine's page parameter.
            assertEquals(k[0] + " asks for page 2", 1, JobsTest.count(req, k[1]));
            List<String> second = regular(nextPage[0]);
            // No title of page 2 may already be on page 1, and the count check below makes sure
            // that together they hold all 17 hits, so no result is skipped either.
            for (String t : second) assertFalse(k[0] + " repeats " + t, all.contains(t));
            all.addAll(second);
            assertEquals(k[0] + " pages 1 and 2 hold all hits " + all, 17, all.size());
            assertEquals(k[0] + " total", 17, nextPage[0].total);
        }
    }
}
