// Stand-in for the reading service the app talks to (SOAP 1.1 at /reading/deviceAPI2/index.php), its
// OAuth sign-in (authorize and token endpoints), CAS logout page, redeem page, book downloads and covers.
// One HTTP server on 127.0.0.1 with real state: users, shelves and redeem codes from
// stubs/standin/catalogue.json, sessions, a per-user download limit, codes redeemed, per-user
// highlights, bookmarks, last-read positions and reading statistics. Books are EPUBs built by
// EpubBuilder. Start it in a test with new ReadingServer().start(0),
// or as its own process: java -cp <classes and dependencies> standin.ReadingServer [port] (default 8181),
// then point the app at it with -Dservice.url=http://127.0.0.1:<port>.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signs a user in through a chain of one-time values: a known login_hint gives a code at
 * authorize, token trades that code once for an access token, and the SOAP UserLogin trades the
 * access token for a JWT session, marking every earlier session of that user replaced. Every other
 * SOAP method and the redeem page look the JWT up, answering -1 when it is unknown and -2 when it
 * was replaced. DownloadBook counts each grant against the user's DownloadLimit and issues a grant
 * id that /download/ then serves. Shared state changes only while holding this server's lock, and
 * answerNext overrides only the next reply of one method.
 */
public class ReadingServer {

    public static final String SOAP_PATH = "/reading/deviceAPI2/index.php";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One signed-in app session; ended by UserLogout, or replaced by a newer login of the same user. */
    static class Session {
        final JsonObject user;
        boolean replaced;

        Session(JsonObject user) {
            this.user = user;
        }
    }

    /** What one user keeps for one book. */
    static class BookData {
        final List<JsonObject> highlights = new ArrayList<>();
        final List<JsonObject> bookmarks = new ArrayList<>();
        int fileSeq, offset;
        long readAt;
    }

    private final EpubBuilder books;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> codes = new HashMap<>();
    private final Map<String, JsonObject> accessTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Integer> downloads = new HashMap<>();
    private final Map<String, Integer> grants = new HashMap<>();
    private final Set<String> redeemed = new HashSet<>();
    private final Map<Integer, byte[]> epubs = new HashMap<>();
    private final Map<String, BookData> data = new HashMap<>();
    private final List<JsonObject> statistics = new ArrayList<>();
    private final Map<String, String> nextAnswers = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    public ReadingServer() throws IOException {
        this(EpubBuilder.defaultDir());
    }

    public ReadingServer(File dir) throws IOException {
        this.books = new EpubBuilder(dir);
    }

    public static void main(String[] args) throws IOException {
        ReadingServer server = new ReadingServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
        System.out.println("Reading service stand-in at " + server.url() + " (service.url=" + server.url() + ")");
    }

    /** Listens on 127.0.0.1 at this port (0: a free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(SOAP_PATH, this::soap);
        http.createContext("/oauth/authorize", this::authorize);
        http.createContext("/oauth/token", this::token);
        http.createContext("/cas/logout", this::casLogout);
        http.createContext("/reading/redeem", this::redeem);
        http.createContext("/download/", this::download);
        http.createContext("/covers/", this::cover);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The base URL, e.g. for the system property service.url. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The reading statistics received so far, oldest first. */
    public synchronized List<JsonObject> statistics() {
        return new ArrayList<>(statistics);
    }

    /** Makes the next call of this SOAP method answer with this text instead, e.g. {"Status":"-3"} or one that is no JSON. */
    public synchronized void answerNext(String method, String text) {
        nextAnswers.put(method, text);
    }

    /** What the authorize page hands a signed-in user: a one-time code for the token endpoint. */
    public synchronized String issueCode(String login) {
        JsonObject user = user(login);
        if (user == null) return null;
        String code = newId();
        codes.put(code, user);
        return code;
    }

    // ---- OAuth, CAS, downloads, covers

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String code = issueCode(q.getOrDefault("login_hint", ""));
        if (code == null) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"get\">");
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (!e.getKey().equals("login_hint")) {
                    page.append("<input type=\"hidden\" name=\"").append(attr(e.getKey())).append("\" value=\"")
                            .append(attr(e.getValue())).append("\"/>");
                }
            }
            page.append("Login <input name=\"login_hint\"/> <input type=\"submit\" value=\"Sign in\"/></form></body></html>");
            send(ex, 200, "text/html;charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String redirect = q.getOrDefault("redirect_uri", "");
        redirect += (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), "UTF-8") : "");
        ex.getResponseHeaders().set("Location", redirect);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(readAll(ex), StandardCharsets.UTF_8));
        JsonObject answer = new JsonObject();
        synchronized (this) {
            JsonObject user = "authorization_code".equals(f.get("grant_type")) ? codes.remove(f.get("code")) : null;
            if (user == null) {
                answer.addProperty("error", "invalid_grant");
            } else {
                String access = newId();
                accessTokens.put(access, user);
                answer.addProperty("access_token", access);
                answer.addProperty("token_type", "Bearer");
                answer.addProperty("expires_in", 3600);
            }
        }
        send(ex, answer.has("error") ? 400 : 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void casLogout(HttpExchange ex) throws IOException {
        String service = form(ex.getRequestURI().getRawQuery()).get("service");
        if (service != null) {
            ex.getResponseHeaders().set("Location", service);
            send(ex, 302, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "text/html;charset=utf-8", "<html><body>Signed out.</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The redeem page for the JWT's user; its form posts token and code back, and a code adds its book once. */
    private void redeem(HttpExchange ex) throws IOException {
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> f = form(post ? new String(readAll(ex), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
        String token = f.getOrDefault("token", ""), code = f.getOrDefault("code", ""), page;
        int status = 200;
        synchronized (this) {
            Session session = sessions.get(token);
            JsonElement book = books.catalogue.getAsJsonObject("Codes").get(code);
            if (session == null || session.replaced) {
                status = 403;
                page = "Please sign in again.";
            } else if (!post) {
                page = "<form method=\"post\" action=\"/reading/redeem\"><input type=\"hidden\" name=\"token\" value=\""
                        + attr(token) + "\"/>Code <input name=\"code\"/> <input type=\"submit\" value=\"Redeem\"/></form>";
            } else if (book == null || !redeemed.add(code)) {
                status = 400;
                page = "This code is not valid or has already been redeemed.";
            } else {
                JsonArray shelf = session.user.getAsJsonArray("Shelf");
                shelf.remove(shelfEntry(session.user, book.getAsString()));
                JsonObject entry = new JsonObject();
                entry.add("Book", book);
                entry.addProperty("Added", now());
                entry.addProperty("Expiry", "");
                shelf.add(entry);
                page = esc(books.book(book.getAsInt()).get("Title").getAsString()) + " is now on your shelf.";
            }
        }
        send(ex, status, "text/html;charset=utf-8", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        byte[] epub = null;
        synchronized (this) {
            Integer id = grants.get(name.replace(".epub", ""));
            if (id != null) epub = epub(id);
        }
        if (epub == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/epub+zip", epub);
    }

    private void cover(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/covers/".length());
        File file = new File(books.dir, "covers/" + name);
        if (!name.matches("[\\w.-]+") || !file.isFile()) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    // ---- SOAP

    private void soap(HttpExchange ex) throws IOException {
        String method = null, result;
        int code = 200;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(readAll(ex)))
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element call = firstElement(body);
            method = call.getLocalName();
            Map<String, String> p = new HashMap<>();
            for (Element e = firstElement(call); e != null; e = nextElement(e)) {
                p.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "null")) ? null : e.getTextContent());
            }
            String json = call(method, p);
            result = "<ns1:" + method + "Response xmlns:ns1=\"" + esc(String.valueOf(call.getNamespaceURI())) + "\">"
                    + "<return xsi:type=\"xsd:string\">" + esc(json) + "</return></ns1:" + method + "Response>";
        } catch (Exception e) {
            code = 500;
            result = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
                    + esc(method == null ? "Bad request" : "Cannot answer " + method) + "</faultstring></SOAP-ENV:Fault>";
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"" + XSI + "\"><SOAP-ENV:Body>" + result + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        send(ex, code, "text/xml;charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers one SOAP method with its JSON string. */
    synchronized String call(String method, Map<String, String> p) {
        JsonObject answer = new JsonObject();
        if (nextAnswers.containsKey(method)) return nextAnswers.remove(method);
        if (method.equals("AppInfo")) {
            answer.addProperty("Status", "0");
            for (Map.Entry<String, JsonElement> e : books.catalogue.getAsJsonObject("AppInfo").entrySet()) {
                answer.add(e.getKey(), e.getValue());
            }
            return answer.toString();
        }
        if (method.equals("UserLogin")) {
            JsonObject user = accessTokens.get(p.get("Token"));
            if (user == null) return status("-1");
            for (Session s : sessions.values()) {
                if (s.user == user) s.replaced = true;
            }
            String jwt = newId();
            sessions.put(jwt, new Session(user));
            answer.addProperty("Status", "0");
            answer.addProperty("JWT", jwt);
            answer.addProperty("UserID", user.get("ID").getAsInt());
            answer.addProperty("LoginID", user.get("Login").getAsString());
            return answer.toString();
        }
        Session session = sessions.get(p.get("Token"));
        if (session == null) return status("-1");
        if (session.replaced) return status("-2");
        JsonObject user = session.user;
        int userId = user.get("ID").getAsInt();
        switch (method) {
            case "ConcurrentUser":
                return status("0");
            case "UserLogout":
                sessions.remove(p.get("Token"));
                return status("0");
            case "UserBooks":
                return userBooks(user);
            case "DownloadBook": {
                JsonObject entry = shelfEntry(user, p.get("BookID"));
                if (entry == null) return status("-4");
                if (expired(entry)) return status("-5");
                int count = downloads.getOrDefault(userId, 0);
                if (count >= user.get("DownloadLimit").getAsInt()) return status("-3141");
                downloads.put(userId, count + 1);
                String grant = newId();
                grants.put(grant, entry.get("Book").getAsInt());
                answer.addProperty("Status", "0");
                answer.addProperty("DownloadUrl", url() + "/download/" + grant + ".epub");
                return answer.toString();
            }
            case "GetUserBookData": {
                if (shelfEntry(user, p.get("BookID")) == null) return status("-4");
                BookData d = data.getOrDefault(userId + "/" + p.get("BookID"), new BookData());
                JsonArray highlights = new JsonArray(), bookmarks = new JsonArray();
                d.highlights.forEach(highlights::add);
                d.bookmarks.forEach(bookmarks::add);
                JsonObject last = new JsonObject();
                last.addProperty("FileSeq", d.fileSeq);
                last.addProperty("Offset", d.offset);
                answer.addProperty("Status", "0");
                answer.add("Highlight", highlights);
                answer.add("Bookmark", bookmarks);
                answer.add("LastRead", last);
                return answer.toString();
            }
            case "SetLastReadPage": {
                if (shelfEntry(user, p.get("BookID")) == null) return status("-4");
                try {
                    BookData d = bookData(userId, Integer.parseInt(p.get("BookID")));
                    d.fileSeq = Integer.parseInt(p.get("FileSeq"));
                    d.offset = Integer.parseInt(p.get("Offset"));
                    d.readAt = System.currentTimeMillis() / 1000;
                } catch (RuntimeException e) {
                    return status("-3");
                }
                return status("0");
            }
            case "SetUserBookData":
                return setUserBookData(user, p.get("Data"));
            case "ReadingStatistics":
                try {
                    for (JsonElement e : JsonParser.parseString(p.get("Data")).getAsJsonArray()) {
                        JsonObject row = e.getAsJsonObject();
                        row.addProperty("UserID", String.valueOf(userId));
                        statistics.add(row);
                    }
                } catch (RuntimeException e) {
                    return status("-3");
                }
                return status("0");
            default:
                throw new IllegalArgumentException(method);
        }
    }

    private String userBooks(JsonObject user) {
        JsonArray list = new JsonArray();
        int userId = user.get("ID").getAsInt();
        for (JsonElement e : user.getAsJsonArray("Shelf")) {
            JsonObject entry = e.getAsJsonObject();
            int id = entry.get("Book").getAsInt();
            JsonObject b = books.book(id), row = new JsonObject();
            byte[] epub = epub(id);
            BookData d = data.get(userId + "/" + id);
            row.addProperty("ID", id);
            for (String k : new String[]{"Title", "Author", "Type"}) row.add(k, b.get(k));
            row.addProperty("Size", epub == null ? 0 : epub.length);
            for (String k : new String[]{"Cover", "TTS", "MetadataVer", "ContentVer", "CoverVer"}) row.add(k, b.get(k));
            row.add("Expiry", entry.get("Expiry"));
            row.addProperty("Recent", d == null ? 0 : d.readAt);
            row.addProperty("RecentAdd", LocalDateTime.parse(entry.get("Added").getAsString(), TIME).toEpochSecond(ZoneOffset.UTC));
            list.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", "0");
        answer.addProperty("CoverPath", url() + "/covers/");
        answer.addProperty("Time", now());
        answer.add("Book", list);
        return answer.toString();
    }

    /** Applies uploaded bookmark and highlight changes (Base64 of UTF-8 JSON), each by its Action. */
    private String setUserBookData(JsonObject user, String base64) {
        int userId = user.get("ID").getAsInt();
        JsonObject changes;
        try {
            changes = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (String kind : new String[]{"Bookmark", "Highlight"}) {
                if (!changes.has(kind)) continue;
                for (JsonElement e : changes.getAsJsonArray(kind)) {
                    if (shelfEntry(user, e.getAsJsonObject().get("BookID").getAsString()) == null) return status("-4");
                }
            }
        } catch (RuntimeException e) {
            return status("-3");
        }
        if (changes.has("Bookmark")) {
            for (JsonElement e : changes.getAsJsonArray("Bookmark")) {
                JsonObject c = e.getAsJsonObject();
                BookData d = bookData(userId, c.get("BookID").getAsInt());
                int seq = c.get("FileSeq").getAsInt(), offset = c.get("OffSet").getAsInt();
                JsonObject old = find(d.bookmarks, m -> m.get("FileSeq").getAsInt() == seq && m.get("Offset").getAsInt() == offset);
                d.bookmarks.remove(old);
                if (!"remove".equals(string(c, "Action"))) {
                    JsonObject m = new JsonObject();
                    m.addProperty("FileSeq", seq);
                    m.addProperty("Offset", offset);
                    m.addProperty("Name", old != null ? old.get("Name").getAsString() : nextName(d.bookmarks));
                    m.addProperty("Desc", string(c, "Desc"));
                    d.bookmarks.add(m);
                }
            }
        }
        if (changes.has("Highlight")) {
            for (JsonElement e : changes.getAsJsonArray("Highlight")) {
                JsonObject c = e.getAsJsonObject();
                BookData d = bookData(userId, c.get("BookID").getAsInt());
                int seq = c.get("FileSeq").getAsInt(), start = c.get("Start").getAsInt(), end = c.get("End").getAsInt();
                d.highlights.remove(find(d.highlights, h -> h.get("FileSeq").getAsInt() == seq
                        && h.get("Start").getAsInt() == start && h.get("End").getAsInt() == end));
                if (!"remove".equals(string(c, "Action"))) {
                    JsonObject h = new JsonObject();
                    h.addProperty("FileSeq", seq);
                    h.addProperty("Start", start);
                    h.addProperty("End", end);
                    for (String k : new String[]{"SelectedText", "NoteText", "Type", "Color"}) h.addProperty(k, string(c, k));
                    d.highlights.add(h);
                }
            }
        }
        return status("0");
    }

    /** The label after the greatest of the longest labels given: A … Z, AA, AB, … */
    static String nextName(List<JsonObject> bookmarks) {
        String last = "";
        for (JsonObject m : bookmarks) {
            String n = m.get("Name").getAsString();
            if (n.length() > last.length() || (n.length() == last.length() && n.compareTo(last) > 0)) last = n;
        }
        char[] c = last.toCharArray();
        int i = c.length - 1;
        while (i >= 0 && c[i] == 'Z') c[i--] = 'A';
        if (i < 0) return "A" + new String(c);
        c[i]++;
        return new String(c);
    }

    // ---- helpers

    private JsonObject user(String login) {
        for (JsonElement u : books.catalogue.getAsJsonArray("Users")) {
            if (u.getAsJsonObject().get("Login").getAsString().equals(login)) return u.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject shelfEntry(JsonObject user, String bookId) {
        for (JsonElement e : user.getAsJsonArray("Shelf")) {
            if (e.getAsJsonObject().get("Book").getAsString().equals(bookId)) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean expired(JsonObject entry) {
        String expiry = entry.get("Expiry").getAsString();
        return !expiry.isEmpty() && expiry.compareTo(now()) < 0;
    }

    private BookData bookData(int userId, int bookId) {
        return data.computeIfAbsent(userId + "/" + bookId, k -> new BookData());
    }

    private byte[] epub(int id) {
        return epubs.computeIfAbsent(id, k -> {
            try {
                return books.build(k);
            } catch (IOException e) {
                return null;
            }
        });
    }

    private static JsonObject find(List<JsonObject> list, java.util.function.Predicate<JsonObject> test) {
        for (JsonObject o : list) {
            if (test.test(o)) return o;
        }
        return null;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String status(String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", status);
        return answer.toString();
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    private String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String attr(String s) {
        return esc(s).replace("\"", "&quot;");
    }
}
