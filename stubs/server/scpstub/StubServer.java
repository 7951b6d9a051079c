// A small replacement of the organisation's server for development and tests: HTTPS on 127.0.0.1, data from seed.json.
package scpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: java stubs/server/scpstub/StubServer.java port keystore.p12 password seed.json uploaddir
 */
public class StubServer {

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File seed;
    private final File uploadDir;
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<String, Map<String, Object>>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: StubServer <port> <keystore.p12> <password> <seedfile> <uploaddir>");
            System.exit(2);
        }
        StubServer stub = start(Integer.parseInt(args[0]), new File(args[1]), args[2], new File(args[3]), new File(args[4]));
        System.out.println("StubServer listening on https://localhost:" + stub.getPort());
    }

    public static StubServer start(int port, File keystore, String password, File seed, File uploadDir) throws Exception {
        return new StubServer(port, keystore, password, seed, uploadDir);
    }

    private StubServer(int port, File keystore, String password, File seed, File uploadDir) throws Exception {
        this.seed = seed;
        this.uploadDir = uploadDir;
        uploadDir.mkdirs();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- requests

    /** An answer that is not 200: status code and message. */
    private static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        int code = 200;
        Map<String, Object> answer;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, Object> db = asMap(Json.parse(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (method.equals("POST") && path.equals("/api3/device_auth")) {
                answer = auth(db, ex, body, false);
            } else if (method.equals("POST") && path.equals("/api3/device_auth/ms_auth")) {
                answer = auth(db, ex, body, true);
            } else if (method.equals("GET") && path.equals("/api4/attendance/data/events")) {
                bearer(ex);
                answer = events(db, query);
            } else if (method.equals("GET") && path.equals("/api4/attendance/data/eventdetails")) {
                bearer(ex);
                answer = eventDetails(db, query);
            } else if (method.equals("POST") && path.equals("/api4/attendance/upload")) {
                answer = upload(ex, body);
            } else {
                throw new Fail(404, "Not found: " + method + " " + path);
            }
        } catch (Fail f) {
            code = f.code;
            answer = failure(f.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = failure("Server error: " + e);
        }
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
        System.out.println(method + " " + path + " -> " + code);
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", false);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> success(Map<String, Object> data, String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", true);
        if (message != null) m.put("message", message);
        m.put("data", data);
        return m;
    }

    private Map<String, Object> auth(Map<String, Object> db, HttpExchange ex, byte[] body, boolean microsoft) throws Fail {
        String key = ex.getRequestHeaders().getFirst("X-API-KEY");
        if (key == null || !key.equals(str(db.get("api_key")))) throw new Fail(403, "Invalid API key.");
        Map<String, Object> req;
        try {
            req = asMap(Json.parse(new String(body, StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            throw new Fail(400, "The request body must be a JSON object.");
        }
        Map<String, Object> found = null;
        if (microsoft) {
            String email = str(req.get("email"));
            if (email.isEmpty()) throw new Fail(400, "The Microsoft e-mail is required.");
            for (Object o : list(db.get("users"))) {
                if (email.equalsIgnoreCase(str(asMap(o).get("ms_email")))) found = asMap(o);
            }
            if (found == null) throw new Fail(401, "No user is linked to the Microsoft account " + email + ".");
        } else {
            String username = str(req.get("username"));
            String password = str(req.get("password"));
            if (username.isEmpty() || password.isEmpty()) throw new Fail(400, "User name and password are required.");
            for (Object o : list(db.get("users"))) {
                Map<String, Object> u = asMap(o);
                if (username.equals(str(u.get("username"))) && password.equals(str(u.get("password")))) found = u;
            }
            if (found == null) throw new Fail(401, "Invalid user name or password.");
        }
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b & 0xff));
        tokens.put(token.toString(), found);

        Map<String, Object> user = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"id", "firstname", "lastname", "sex", "username"}) user.put(k, found.get(k));
        user.put("logtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("token", token.toString());
        data.put("user", user);
        return success(data, "Signed in.");
    }

    private Map<String, Object> bearer(HttpExchange ex) throws Fail {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new Fail(401, "Sign in first: no token was sent.");
        return checkToken(header.substring(7).trim());
    }

    private Map<String, Object> checkToken(String token) throws Fail {
        Map<String, Object> user = tokens.get(token);
        if (user == null) throw new Fail(401, "Invalid or expired token. Please sign in again.");
        return user;
    }

    private Map<String, Object> events(Map<String, Object> db, Map<String, String> query) {
        String search = query.containsKey("search") ? query.get("search").toLowerCase(Locale.ROOT).trim() : "";
        List<Object> found = new ArrayList<Object>();
        for (Object o : list(db.get("events"))) {
            Map<String, Object> e = asMap(o);
            String text = (str(e.get("title")) + " " + str(e.get("descrip"))).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : search.split("\\s+")) {
                if (!word.isEmpty() && !text.contains(word)) all = false;
            }
            if (all) found.add(eventJson(e));
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("events", found);
        return success(data, null);
    }

    private static Map<String, Object> eventJson(Map<String, Object> e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"id", "orgunit_id", "orgunit_name", "title", "descrip", "date_start", "date_end", "remarks_customlbl"}) {
            m.put(k, e.get(k));
        }
        return m;
    }

    private Map<String, Object> eventDetails(Map<String, Object> db, Map<String, String> query) throws Fail {
        long eventId;
        try {
            eventId = Long.parseLong(query.get("event_id"));
        } catch (RuntimeException e) {
            throw new Fail(400, "event_id must be a number.");
        }
        Map<String, Object> event = byId(list(db.get("events")), eventId);
        if (event == null) throw new Fail(404, "Event " + eventId + " not found.");
        char from = letter(query.get("letter_start"), 'A');
        char to = letter(query.get("letter_end"), 'Z');

        List<Object> invitees = new ArrayList<Object>();
        for (Object o : list(db.get("people"))) {
            Map<String, Object> p = asMap(o);
            String lastname = str(p.get("lastname")).trim();
            char initial = lastname.isEmpty() ? ' ' : Character.toUpperCase(lastname.charAt(0));
            if (byValue(list(p.get("events")), eventId) && initial >= from && initial <= to) {
                invitees.add(invitee(db, p));
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("event", eventJson(event));
        data.put("invitees", invitees);
        data.put("requiredfields", list(event.get("requiredfields")));
        data.put("personchars", personchars(db, list(event.get("personchars"))));
        for (String k : new String[]{"participtypes", "orgs", "occupations", "groups"}) data.put(k, list(db.get(k)));
        return success(data, null);
    }

    private static Map<String, Object> invitee(Map<String, Object> db, Map<String, Object> p) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String k : new String[]{"profile_id", "firstname", "middlename", "lastname", "sex", "registerdate"}) {
            m.put(k, k.equals("profile_id") ? p.get(k) : str(p.get(k)));
        }
        for (String k : new String[]{"gender", "birthdate", "pcn", "org", "occupation", "group", "child_idno",
                "family_idno", "address", "phoneno", "email", "updated_on"}) {
            m.put(k, p.get(k));
        }
        for (String place : new String[]{"province:provinces", "muncity:muncities", "brgy:brgys", "agegroup:agegroups"}) {
            String[] names = place.split(":");
            Map<String, Object> row = byId(list(db.get(names[1])), num(p.get(names[0] + "_id")));
            m.put(names[0] + "_id", row == null ? null : row.get("id"));
            m.put(names[0] + "_name", row == null ? null : row.get("name"));
        }
        Map<String, Object> agegroup = byId(list(db.get("agegroups")), num(p.get("agegroup_id")));
        m.put("min_age", agegroup == null ? null : agegroup.get("min_age"));
        m.put("max_age", agegroup == null ? null : agegroup.get("max_age"));
        m.put("personchars", personchars(db, list(p.get("personchars"))));
        m.put("washingtons", list(p.get("washingtons")));
        return m;
    }

    private static List<Object> personchars(Map<String, Object> db, List<Object> ids) {
        List<Object> out = new ArrayList<Object>();
        for (Object id : ids) {
            Map<String, Object> pc = byId(list(db.get("personchars")), num(id));
            if (pc != null) out.add(pc);
        }
        return out;
    }

    private Map<String, Object> upload(HttpExchange ex, byte[] body) throws Fail, IOException, InterruptedException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            throw new Fail(400, "Expected a multipart/form-data body.");
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String fileName = null;
        byte[] fileData = null;
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the round trip.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) break;
            int headersEnd = all.indexOf("\r\n\r\n", start);
            int next = all.indexOf("\r\n" + delimiter, start);
            if (headersEnd < 0 || next < 0) throw new Fail(400, "Malformed multipart body.");
            String headers = all.substring(start, headersEnd);
            byte[] content = all.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename != null) {
                fileName = filename;
                fileData = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        String token = fields.get("token");
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if ((token == null || token.isEmpty()) && header != null && header.startsWith("Bearer ")) token = header.substring(7).trim();
        if (token == null || token.isEmpty()) throw new Fail(401, "Sign in first: no token was sent.");
        checkToken(token);
        if (fileData == null) throw new Fail(400, "No file was received.");

        String safeName = new File(fileName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        File stored = new File(uploadDir, System.currentTimeMillis() + "-" + safeName);
        Files.write(stored.toPath(), fileData);

        Process p = new ProcessBuilder("sqlite3", "-readonly", "-json", stored.getAbsolutePath(),
                "select (select count(*) from attendee) as attendees, (select code from attendance limit 1) as code, "
                        + "(select count(*) from attendance_photo) as photos")
                .redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8).trim();
        if (p.waitFor() != 0 || !out.startsWith("[")) {
            stored.delete();
            throw new Fail(400, "The uploaded file is not an attendance database: " + out);
        }
        Map<String, Object> read = asMap(list(Json.parse(out)).get(0));

        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("code", read.get("code"));
        data.put("attendee_count", read.get("attendees"));
        data.put("photo_count", read.get("photos"));
        data.put("file_name", fileName);
        data.put("file_size", (long) fileData.length);
        data.put("stored_as", stored.getName());
        fields.remove("token");
        data.put("fields", fields);
        return success(data, "Upload received: " + read.get("attendees") + " attendee(s) for sheet " + read.get("code") + ".");
    }

    // ---- small helpers

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String piece : line.split(";")) {
                String t = piece.trim();
                if (t.startsWith(param + "=")) return t.substring(param.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static char letter(String s, char otherwise) {
        return s == null || s.trim().isEmpty() ? otherwise : Character.toUpperCase(s.trim().charAt(0));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) bos.write(buffer, 0, n);
        in.close();
        return bos.toByteArray();
    }

    private static Map<String, Object> byId(List<Object> items, long id) {
        for (Object o : items) {
            if (num(asMap(o).get("id")) == id) return asMap(o);
        }
        return null;
    }

    private static boolean byValue(List<Object> values, long id) {
        for (Object o : values) {
            if (num(o) == id) return true;
        }
        return false;
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : -1;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    /** A tiny JSON reader and writer: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != j.s.length()) throw j.error("end of input");
            return v;
        }

        private RuntimeException error(String expected) {
            return new IllegalArgumentException("JSON: " + expected + " expected at " + i);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error("value");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                space();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    space();
                    if (s.charAt(i) != '"') throw error("key");
                    String k = string();
                    space();
                    if (s.charAt(i++) != ':') throw error("':'");
                    m.put(k, value());
                    space();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw error("',' or '}'");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                space();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    space();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw error("',' or ']'");
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("value");
            if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.valueOf(n);
            return Long.valueOf(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error("'\"'");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
