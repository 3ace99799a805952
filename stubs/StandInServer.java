/*
 * Serves HTTP on 127.0.0.1. handle logs each request line except paths ending in /log, merges
 * query and body parameters with query values winning, takes the terms from q, query or word, and
 * dispatches on the path to a writer for each answer format. The writers filter the corpus that
 * loadCorpus reads once, using find, and cut a page of PAGE entries with slice from a 1-based
 * position. start sets base from the bound port, so links in answers point back at the running
 * server. stats() and requests() return copies of the synchronized logs.
 */
package stubs;

/*
 * STAND-IN server, not a real service. It stands in for the servers the search app talks to and that
 * cannot be had here: the five search engines its plugins read (NokiaSearch RSS, Yahoo ResultSet,
 * Yandex XML with its time address, Baidu, Msn_post over POST), the fallback RSS feed, the statistics
 * address, and the image, text and page hosts. Every answer is computed from the request (terms, start
 * index, page, POST body) over the small corpus in stubs/corpus.txt and written in the engine's format,
 * except /img/, which answers one blank placeholder image for any name. The search word "slow" makes
 * the answer come 1 s late (a search to stop).
 * Run: java stubs/StandInServer.java [port]   (default 18080, bound to 127.0.0.1)
 * Tests: StandInServer.start(port), then stats() / requests(); HttpServer.stop(0) ends it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public final class StandInServer {
    static final int PAGE = 10;
    static final List<String[]> CORPUS = new ArrayList<>();
    static final List<Map<String, String>> STATS = Collections.synchronizedList(new ArrayList<>());
    static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    static String base = "http://127.0.0.1:18080/";
    static byte[] png;

    public static void main(String[] a) throws IOException {
        start(a.length > 0 ? Integer.parseInt(a[0]) : 18080);
        System.out.println("Stand-in server listening on " + base);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
    public static synchronized HttpServer start(int port) throws IOException {
        loadCorpus();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        s.createContext("/", StandInServer::handle);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // a late answer holds up no other
        s.start();
        return s;
    }

    /** Statistics reports received so far, each its parameters (cmd, q, offset, ...) in arrival order. */
    public static List<Map<String, String>> stats() { synchronized (STATS) { return new ArrayList<>(STATS); } }

    /** Every request so far, one line each: method, path?query, and " body: ..." when a body came. */
    public static List<String> requests() { synchronized (REQUESTS) { return new ArrayList<>(REQUESTS); } }

    public static void clear() { STATS.clear(); REQUESTS.clear(); }

    static void loadCorpus() throws IOException {
        if (!CORPUS.isEmpty()) return;
        String prop = System.getProperty("standin.corpus");
        Path p = Paths.get(prop != null ? prop : "stubs/corpus.txt");
        if (!Files.exists(p)) p = Paths.get("corpus.txt");
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8))
            if (!l.trim().isEmpty() && !l.startsWith("#")) CORPUS.add(Arrays.copyOf(l.split("\\|", -1), 6));
        BufferedImage im = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) im.setRGB(x, y, 0xFFFFFF);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        png = b.toByteArray();
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getRawPath(), rq = x.getRequestURI().getRawQuery();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String line = x.getRequestMethod() + " " + path + (rq == null ? "" : "?" + rq) + (body.isEmpty() ? "" : " body: " + body);
            System.out.println(line);
            if (!path.endsWith("/log")) REQUESTS.add(line);
            Map<String, String> p = params(rq);
            params(body.substring(body.indexOf('?') + 1)).forEach(p::putIfAbsent);
            String name = path.substring(1), q = "", type = "text/xml; charset=UTF-8", out;
            for (String k : new String[] {"q", "query", "word"}) if (p.containsKey(k)) { q = p.get(k); break; }
            if ((" " + q + " ").contains(" slow ")) { // the word "slow" is no term: it delays the answer by 1 s
                q = (" " + q + " ").replace(" slow ", " ").trim();
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            }
            switch (name) {
                case "nokia": case "fallback":
                    out = nokia(q, first(p, "i", "p"), name.equals("nokia") ? "web img local" : "news"); break;
                case "yahoo": out = yahoo(q, first(p, "start", null)); break;
                case "yandex": out = yandex(q, num(p.get("page"), 0)); break;
                case "yandex/time":
                    out = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<time>" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "</time>\n"; break;
                case "baidu": out = baidu(q, first(p, "pn", null)); break;
                case "msn": out = msn(q, first(p, "offset", null)); break;
                case "stats":
                    STATS.add(p);
                    System.out.println("STATS " + line(p));
                    out = "OK\n"; type = "text/plain"; break;
                case "requests/log":
                    out = String.join("\n", requests()) + "\n"; type = "text/plain"; break;
                case "stats/log":
                    StringBuilder s = new StringBuilder();
                    for (Map<String, String> r : stats()) s.append(line(r)).append('\n');
                    out = s.toString(); type = "text/plain"; break;
                default:
                    String tail = name.substring(name.indexOf('/') + 1);
                    if (name.startsWith("img/")) { send(x, 200, "image/png", png); return; }
                    if (name.startsWith("text/")) { out = words(tail) + "\n"; type = "text/plain; charset=UTF-8"; break; }
                    if (name.startsWith("pages/")) { out = page(words(tail.replaceAll("\\.html?$", "")), p); type = "text/html; charset=UTF-8"; break; }
                    send(x, 404, "text/plain", "not found\n".getBytes()); return;
            }
            send(x, 200, type, out.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** Parses a=b&c=d; the first of repeated names wins; %xx as UTF-8, else as ISO-8859-1. */
    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.putIfAbsent(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
        }
        return m;
    }

    static String dec(String s) {
        try {
            String u = URLDecoder.decode(s, "UTF-8");
            return u.indexOf('\uFFFD') < 0 ? u : URLDecoder.decode(s, "ISO-8859-1");
        } catch (Exception e) { return s; }
    }

    static String line(Map<String, String> m) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet())
            s.append(s.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        return s.toString();
    }

    static int num(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; } }

    /** Position of the first wanted result (1-based, as the app counts; 0 also means the first); else from a 0-based page. */
    static int first(Map<String, String> p, String index, String page) {
        int i = num(p.get(index), -1);
        if (i < 0 && page != null) i = num(p.get(page), 0) * PAGE + 1;
        return Math.max(i, 1);
    }

    static String words(String s) { return dec(s).replaceAll("\\.[a-z]+$", "").replace('-', ' ').replace('_', ' ').trim(); }

    /** Entries of the given types whose title or abstract holds every term (case-insensitive). */
    static List<String[]> find(String q, String types) {
        List<String[]> r = new ArrayList<>();
        String[] w = q.toLowerCase().trim().split("\\s+");
        if (w[0].isEmpty()) return r;
        for (String[] e : CORPUS) {
            if (!(" " + types + " ").contains(" " + e[0] + " ")) continue;
            String t = (e[1] + " " + e[3]).toLowerCase();
            boolean ok = true;
            for (String s : w) ok &= t.contains(s);
            if (ok) r.add(e);
        }
        return r;
    }

    static List<String[]> slice(List<String[]> l, int first, int n) {
        return l.subList(Math.min(first - 1, l.size()), Math.min(first - 1 + n, l.size()));
    }

    static String url(String[] e) { return base + "pages/" + e[2] + ".html"; }
    static String img(String[] e) { return base + "img/" + e[2] + ".png"; }

    /** XML text: markup characters escaped, anything beyond ASCII as a character reference. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&') b.append("&amp;"); else if (c == '<') b.append("&lt;"); else if (c == '>') b.append("&gt;");
            else if (c == '"') b.append("&quot;"); else if (c > 126) b.append("&#").append((int) c).append(';'); else b.append(c);
        }
        return b.toString();
    }

    static String el(String tag, String text) { return "<" + tag + ">" + esc(text) + "</" + tag + ">"; }

    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    static String nokia(String q, int first, String types) {
        List<String[]> all = find(q, types), pg = slice(all, first, PAGE);
        StringBuilder b = new StringBuilder(XML).append("<rss version=\"2.0\" xmlns:nsp=\"").append(base).append("ns/nsp\">\n<channel>\n")
            .append(el("title", "Search results for " + q)).append('\n').append(el("link", base)).append('\n')
            .append("<description>Stand-in NokiaSearch feed</description>\n")
            .append("<nsp:channelExt numRsltPp=\"" + PAGE + "\" sIndx=\"" + first + "\" sId=\"standin-" + Integer.toHexString(q.toLowerCase().hashCode()) + "\"/>\n");
        for (String t : types.split(" ")) {
            int n = 0;
            for (String[] e : all) if (e[0].equals(t)) n++;
            if (n > 0) b.append("<nsp:mRslt cat=\"" + t + "\" n=\"" + n + "\"/>\n");
        }
        b.append("<nsp:mRslt cat=\"tot\" n=\"" + all.size() + "\"/>\n");
        for (String[] e : pg) {
            b.append("<item>\n").append(el("title", e[1])).append(el("link", url(e))).append(el("description", e[3]));
            if (!e[4].isEmpty()) {
                String[] a = e[5].split(";", -1);
                b.append(el("nsp:tel", e[4])).append("<nsp:cAddr str=\"" + esc(a[0]) + "\" pCd=\"" + esc(a[1]) + "\" cty=\"" + esc(a[2]) + "\"/>");
            }
            b.append("\n</item>\n");
        }
        return b.append("</channel>\n</rss>\n").toString();
    }

    static String yahoo(String q, int first) {
        List<String[]> all = find(q, "web img local"), pg = slice(all, first, PAGE);
        StringBuilder b = new StringBuilder(XML).append("<ResultSet xmlns=\"urn:yahoo:srch\" type=\"web\" totalResultsAvailable=\"" + all.size()
            + "\" totalResultsReturned=\"" + pg.size() + "\" firstResultPosition=\"" + first + "\">\n");
        for (String[] e : pg) {
            b.append("<Result>").append(el("Title", e[1])).append(el("Summary", e[3]));
            if (e[0].equals("img")) {
                b.append(el("ClickUrl", url(e))).append(el("FileSize", "" + png.length)).append("<Width>40</Width><Height>30</Height>")
                    .append("<Thumbnail>").append(el("Url", img(e))).append("<Height>30</Height><Width>40</Width></Thumbnail>");
            } else {
                b.append(el("Url", url(e))).append(el("ClickUrl", url(e)))
                    .append("<Cache>").append(el("Url", base + "cache/" + e[2])).append("</Cache>");
            }
            b.append("</Result>\n");
        }
        return b.append("</ResultSet>\n").toString();
    }

    /** Terms marked with hlword as Yandex does; the app strips the marks. */
    static String hl(String text, String q) {
        StringBuilder r = new StringBuilder();
        for (String w : q.trim().split("\\s+")) if (!w.isEmpty()) r.append(r.length() > 0 ? "|" : "").append(Pattern.quote(esc(w)));
        String t = esc(text);
        return r.length() == 0 ? t : Pattern.compile(r.toString(), Pattern.CASE_INSENSITIVE).matcher(t).replaceAll("<hlword priority=\"strict\">$0</hlword>");
    }

    static String yandex(String q, int page) {
        List<String[]> all = find(q, "web img local"), pg = slice(all, page * PAGE + 1, PAGE);
        String grp = "attr=\"d\" mode=\"deep\" groups-on-page=\"" + PAGE + "\" docs-in-group=\"1\" curcateg=\"-1\"";
        StringBuilder b = new StringBuilder(XML).append("<yandexsearch version=\"1.0\">\n<request>").append(el("query", q)).append(el("page", "" + page))
            .append("<groupings><groupby " + grp + "/></groupings></request>\n<response date=\"" + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date()) + "\">\n")
            .append("<found priority=\"all\">" + all.size() + "</found>\n<results>\n<grouping " + grp + ">\n<found priority=\"all\">" + all.size() + "</found>\n")
            .append("<page first=\"" + (page * PAGE + 1) + "\" last=\"" + (page * PAGE + pg.size()) + "\">" + page + "</page>\n");
        for (String[] e : pg)
            b.append("<group>\n<doccount>1</doccount>\n").append(el("url", url(e))).append("\n<domain>127.0.0.1</domain>\n<title>").append(hl(e[1], q))
                .append("</title>\n<abstract>").append(hl(e[3], q)).append("</abstract>\n</group>\n");
        return b.append("</grouping>\n</results>\n</response>\n</yandexsearch>\n").toString();
    }

    static String baidu(String q, int first) {
        List<String[]> all = find(q, "web img local"), pg = slice(all, first, PAGE);
        StringBuilder b = new StringBuilder(XML).append("<response>\n").append(el("new_question_url", base + "pages/ask.html?word=" + URLEncoder.encode(q, StandardCharsets.UTF_8)))
            .append("\n<WebResults count=\"" + pg.size() + "\" offset=\"" + (first - 1) + "\" total=\"" + all.size() + "\">\n");
        for (String[] e : pg)
            b.append("<result>").append(el("title", e[1])).append(el("url", url(e))).append(el("abstract", e[3])).append("</result>\n");
        if (first == 1) for (String[] e : find(q, "ad")) b.append(el("adtitle", e[1])).append(el("adurl", url(e))).append('\n');
        return b.append("</WebResults>\n</response>\n").toString();
    }

    static String source(String name, int offset, List<String[]> items, int total) {
        StringBuilder b = new StringBuilder("<SourceResponse>").append(el("Source", name)).append("<Offset>" + offset + "</Offset><Total>" + total + "</Total>\n<Results>\n");
        for (String[] e : items)
            b.append("<Result>").append(el("Title", e[1])).append(el("Description", e[3])).append(e[2] == null ? "" : el("Url", url(e))).append("</Result>\n");
        return b.append("</Results>\n</SourceResponse>\n").toString();
    }

    /** Web first (its Total is the list total), then on the first page Ads, InlineAnswers and Spelling. */
    static String msn(String q, int first) {
        List<String[]> all = find(q, "web img local");
        StringBuilder b = new StringBuilder(XML).append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>\n")
            .append("<SearchResponse><Response><Responses>\n");
        b.append(source("Web", first - 1, slice(all, first, PAGE), all.size()));
        if (first == 1 && !all.isEmpty()) {
            List<String[]> ads = find(q, "ad"), ans = find(q, "answer");
            if (!ads.isEmpty()) b.append(source("Ads", 0, slice(ads, 1, 2), ads.size()));
            if (!ans.isEmpty()) b.append(source("InlineAnswers", 0, slice(ans, 1, 1), ans.size()));
            String sp = spell(q, all);
            if (!sp.equalsIgnoreCase(q.trim())) b.append(source("Spelling", 0, List.<String[]>of(new String[] {"", sp, null, "Did you mean: " + sp, "", ""}), 1));
        }
        return b.append("</Responses></Response></SearchResponse>\n</soap:Body></soap:Envelope>\n").toString();
    }

    /** The query with each term that is only part of a word completed to the shortest word of the hits. */
    static String spell(String q, List<String[]> hits) {
        StringBuilder r = new StringBuilder();
        for (String w : q.trim().split("\\s+")) {
            String best = null;
            for (String[] e : hits)
                for (String v : (e[1] + " " + e[3]).toLowerCase().split("[^a-z0-9]+"))
                    if (v.contains(w.toLowerCase()) && (best == null || v.length() < best.length())) best = v;
            r.append(r.length() > 0 ? " " : "").append(best == null ? w : best.equals(w.toLowerCase()) ? w : best);
        }
        return r.toString();
    }

    static String page(String name, Map<String, String> p) {
        String title = name, text = p.containsKey("word") ? "Question: " + p.get("word") : "";
        for (String[] e : CORPUS) if (words(e[2]).equals(name)) { title = e[1]; text = e[3]; }
        return "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>\n";
    }
}
