// Stand-in for the app's own HTTPS API server (sign-in sessions, cloud sync, book-club and plug-in
// lists, device registration, purchase submission). Plain JVM HTTP on 127.0.0.1; never signs a user
// record and never accepts a purchase.
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Routes, as the app calls them (base URL = system property app.api.url):
 * <ul>
 * <li>GET /googleauth/&lt;token&gt; - token "stub-token:" + e-mail (the sign-in stand-in's id
 * token); answers the user record with a session. The "signature" is never a valid one.</li>
 * <li>GET /logout - ends the session of the "session" cookie.</li>
 * <li>GET /cloudsync - object counts per type; POST /cloudsync - merge upload, answer the user's
 * objects (own and team-shared) and configs.</li>
 * <li>PUT /users/&lt;id&gt; - store encryptionTest and passwordUpdated; DELETE /users/&lt;id&gt; -
 * forget the user's synced data.</li>
 * <li>POST /devices - push registration; POST /purchase - always refused (403).</li>
 * <li>GET /bookclub, GET /plugins - the lists in bookclub.json and plugins.json (from the data
 * directory if it has them, else the ones shipped next to this file).</li>
 * </ul>
 * Start: {@code java -cp target/classes stubs.api.ApiServer <port> [data dir]}; with a data dir the
 * state is kept in &lt;data dir&gt;/state.json across restarts. Tests: {@code ApiServer.start(port)},
 * {@code ApiServer.stop()}.
 */
public class ApiServer {

    static final String SHIPPED_DIR = "stubs/stubs/api";
    static final long SESSION_SECONDS = 24 * 3600;

    static final String TEAM = "com.bridavel.juicessh.models.Team";
    static final String TEAM_MEMBERSHIP = "com.bridavel.juicessh.models.TeamMembership";
    static final String SHARE = "com.bridavel.juicessh.models.Share";
    static final String TEAM_ENCRYPTION = "com.bridavel.juicessh.models.TeamEncryption";
    static final String GROUP_MEMBERSHIP = "com.bridavel.juicessh.models.ConnectionGroupMembership";
    static final String CONFIG = "com.bridavel.juicessh.models.Config";

    private static ApiServer running;

    private final HttpServer http;
    private final File dataDir;

    // id -> user record (id, email, name, given_name, family_name, passwordUpdated, encryptionTest, disabled)
    private Map<String, Object> users = new LinkedHashMap<String, Object>();
    // identifier -> {user, expires}
    private Map<String, Object> sessions = new LinkedHashMap<String, Object>();
    // type + "/" + id -> {type, id, owner, lastUpdatedBy, modified, envelope}
    private Map<String, Object> objects = new LinkedHashMap<String, Object>();
    // id -> modified of the deletion
    private Map<String, Object> deleted = new LinkedHashMap<String, Object>();
    // user id -> field -> {id, field, modified, value}
    private Map<String, Object> configs = new LinkedHashMap<String, Object>();
    private List<Object> devices = new ArrayList<Object>();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ApiServer <port> [data dir]");
            System.exit(2);
        }
        File dir = args.length > 1 ? new File(args[1]) : null;
        start(Integer.parseInt(args[0]), dir);
        System.out.println("API stand-in listening on http://127.0.0.1:" + running.port());
    }

    public static synchronized ApiServer start(int port) throws IOException {
        return start(port, null);
    }

    public static synchronized ApiServer start(int port, File dataDir) throws IOException {
        stop();
        running = new ApiServer(port, dataDir);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        if (dataDir != null) {
            dataDir.mkdirs();
            load();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- HTTP plumbing

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer json(int status, Object value) {
        return new Answer(status, Json.write(value));
    }

    private static Answer error(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("error", message);
        return json(status, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = readAll(exchange.getRequestBody());
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        body, sessionCookie(exchange.getRequestHeaders().getFirst("Cookie")));
                save();
            }
        } catch (RuntimeException e) {
            answer = error(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static String sessionCookie(String header) {
        if (header == null)
            return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith("session="))
                return p.substring("session=".length());
        }
        return null;
    }

    private Answer route(String method, String path, String body, String cookie) {
        if (method.equals("GET") && path.startsWith("/googleauth/"))
            return googleAuth(path.substring("/googleauth/".length()), cookie);
        if (method.equals("GET") && path.equals("/bookclub"))
            return new Answer(200, list("bookclub.json"));
        if (method.equals("GET") && path.equals("/plugins"))
            return new Answer(200, list("plugins.json"));

        Map<String, Object> user = sessionUser(cookie);
        if (method.equals("GET") && path.equals("/logout")) {
            if (cookie != null)
                sessions.remove(cookie);
            return new Answer(200, "");
        }
        if (user == null)
            return error(401, "No valid session");

        if (path.equals("/cloudsync") && method.equals("GET"))
            return json(200, counts(user));
        if (path.equals("/cloudsync") && method.equals("POST"))
            return json(200, sync(user, Json.parseObject(body)));
        if (path.startsWith("/users/")) {
            String id = path.substring("/users/".length());
            if (!id.equals(user.get("id")))
                return error(403, "Not this session's user");
            if (method.equals("PUT"))
                return updateUser(user, Json.parseObject(body));
            if (method.equals("DELETE"))
                return forgetUser(user);
        }
        if (path.equals("/devices") && method.equals("POST")) {
            Map<String, Object> device = form(body);
            device.put("user", user.get("id"));
            devices.add(device);
            return json(200, new LinkedHashMap<String, Object>());
        }
        if (path.equals("/purchase") && method.equals("POST"))
            return error(403, "This server does not verify purchases");
        return error(404, "No route " + method + " " + path);
    }

    private static Map<String, Object> form(String body) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private String list(String name) {
        File file = dataDir != null && new File(dataDir, name).isFile() ? new File(dataDir, name) : new File(SHIPPED_DIR, name);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "[]";
        }
    }

    // ---- users and sessions

    @SuppressWarnings("unchecked")
    private Map<String, Object> sessionUser(String cookie) {
        if (cookie == null)
            return null;
        Map<String, Object> session = (Map<String, Object>) sessions.get(cookie);
        if (session == null || num(session.get("expires")) <= System.currentTimeMillis() / 1000)
            return null;
        return (Map<String, Object>) users.get(session.get("user"));
    }

    @SuppressWarnings("unchecked")
    private Answer googleAuth(String token, String cookie) {
        String prefix = "stub-token:";
        String email = token.startsWith(prefix) ? token.substring(prefix.length()).trim() : "";
        if (email.isEmpty())
            return error(401, "Unknown sign-in token");

        Map<String, Object> user = null;
        for (Object u : users.values())
            if (email.equalsIgnoreCase((String) ((Map<String, Object>) u).get("email")))
                user = (Map<String, Object>) u;
        if (user == null) {
            String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
            user = new LinkedHashMap<String, Object>();
            user.put("id", UUID.randomUUID().toString());
            user.put("email", email);
            user.put("name", name);
            user.put("given_name", name);
            user.put("family_name", "");
            user.put("passwordUpdated", 0L);
            user.put("encryptionTest", "");
            user.put("disabled", Boolean.FALSE);
            users.put((String) user.get("id"), user);
        }

        // The session of the cookie is refreshed when it is this user's, else a new one begins.
        String identifier = cookie;
        Map<String, Object> session = identifier == null ? null : (Map<String, Object>) sessions.get(identifier);
        if (session == null || !user.get("id").equals(session.get("user"))) {
            identifier = UUID.randomUUID().toString().replace("-", "");
            session = new LinkedHashMap<String, Object>();
            session.put("user", user.get("id"));
            sessions.put(identifier, session);
        }
        long expires = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        session.put("expires", expires);

        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("_id", user.get("id"));
        out.put("email", user.get("email"));
        out.put("name", user.get("name"));
        out.put("given_name", user.get("given_name"));
        out.put("family_name", user.get("family_name"));
        Map<String, Object> sessionOut = new LinkedHashMap<String, Object>();
        sessionOut.put("identifier", identifier);
        sessionOut.put("expires", String.valueOf(expires));
        out.put("session", sessionOut);
        out.put("passwordUpdated", String.valueOf(num(user.get("passwordUpdated"))));
        // This server holds no signing key: the record never passes the app's signature check.
        out.put("signature", "unsigned");
        out.put("disabled", user.get("disabled"));
        out.put("encryptionTest", user.get("encryptionTest"));
        out.put("purchases", new ArrayList<Object>());
        return json(200, out);
    }

    private Answer updateUser(Map<String, Object> user, Map<String, Object> body) {
        if (body.containsKey("encryptionTest"))
            user.put("encryptionTest", body.get("encryptionTest") == null ? "" : body.get("encryptionTest"));
        if (body.containsKey("passwordUpdated"))
            user.put("passwordUpdated", num(body.get("passwordUpdated")));
        return new Answer(200, "");
    }

    @SuppressWarnings("unchecked")
    private Answer forgetUser(Map<String, Object> user) {
        String id = (String) user.get("id");
        objects.values().removeIf(o -> id.equals(((Map<String, Object>) o).get("owner")));
        configs.remove(id);
        user.put("encryptionTest", "");
        return new Answer(200, "");
    }

    // ---- cloud sync

    private static long num(Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof String && !((String) value).isEmpty())
            return Long.parseLong((String) value);
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> envelope(Object stored) {
        return (Map<String, Object>) ((Map<String, Object>) stored).get("envelope");
    }

    @SuppressWarnings("unchecked")
    private static String field(Object stored, String name) {
        Object value = ((Map<String, Object>) stored).get(name);
        return value == null ? null : value.toString();
    }

    /** Keys of the stored objects the user sees: own ones and those of the user's teams. */
    @SuppressWarnings("unchecked")
    private Set<String> visible(Map<String, Object> user) {
        String id = (String) user.get("id");
        String email = (String) user.get("email");

        Set<String> teams = new HashSet<String>();
        for (Object o : objects.values()) {
            String type = field(o, "type");
            Map<String, Object> env = envelope(o);
            if (type.equals(TEAM) && id.equals(field(o, "owner")))
                teams.add(field(o, "id"));
            if (type.equals(TEAM_MEMBERSHIP) && env.get("team") != null
                    && (id.equals(env.get("user")) || (email != null && email.equalsIgnoreCase(String.valueOf(env.get("email"))))))
                teams.add(env.get("team").toString());
        }

        Set<String> items = new HashSet<String>();
        Set<String> groups = new HashSet<String>();
        Set<String> keys = new HashSet<String>();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            Object o = entry.getValue();
            String type = field(o, "type");
            Map<String, Object> env = envelope(o);
            boolean teamRecord = (type.equals(TEAM_MEMBERSHIP) || type.equals(SHARE) || type.equals(TEAM_ENCRYPTION))
                    && env.get("team") != null && teams.contains(env.get("team").toString());
            if (id.equals(field(o, "owner")) || (type.equals(TEAM) && teams.contains(field(o, "id"))) || teamRecord)
                keys.add(entry.getKey());
            if (teamRecord && type.equals(TEAM_ENCRYPTION) && env.get("item") != null)
                items.add(env.get("type") + "/" + env.get("item"));
            if (teamRecord && type.equals(SHARE) && env.get("group") != null)
                groups.add(env.get("group").toString());
        }
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            Object o = entry.getValue();
            Object group = envelope(o).get("group");
            if (items.contains(entry.getKey())
                    || (field(o, "type").equals(GROUP_MEMBERSHIP) && group != null && groups.contains(group.toString())))
                keys.add(entry.getKey());
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> counts(Map<String, Object> user) {
        Map<String, Object> counts = new LinkedHashMap<String, Object>();
        for (String key : visible(user)) {
            String type = field(objects.get(key), "type");
            counts.put(type, num(counts.get(type)) + 1);
        }
        Map<String, Object> own = (Map<String, Object>) configs.get(user.get("id"));
        counts.put(CONFIG, (long) (own == null ? 0 : own.size()));
        return counts;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sync(Map<String, Object> user, Map<String, Object> upload) {
        String id = (String) user.get("id");
        Set<String> visible = visible(user);

        // Deletions first: they remove the objects and stop older copies from coming back.
        Object deletions = upload.get("deleted");
        if (deletions instanceof List) {
            for (Object d : (List<Object>) deletions) {
                Map<String, Object> item = (Map<String, Object>) d;
                String itemId = String.valueOf(item.containsKey("_id") ? item.get("_id") : item.get("id"));
                deleted.put(itemId, Math.max(num(deleted.get(itemId)), num(item.get("modified"))));
                objects.keySet().removeIf(key -> key.endsWith("/" + itemId) && visible.contains(key));
            }
        }

        Set<String> types = new HashSet<String>();
        Object uploaded = upload.get("objects");
        if (uploaded instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) uploaded).entrySet()) {
                String type = entry.getKey();
                types.add(type);
                if (!(entry.getValue() instanceof List))
                    continue;
                for (Object e : (List<Object>) entry.getValue()) {
                    Map<String, Object> env = new LinkedHashMap<String, Object>((Map<String, Object>) e);
                    String objectId = String.valueOf(env.containsKey("_id") ? env.remove("_id") : env.remove("id"));
                    long modified = num(env.get("modified"));
                    if (deleted.containsKey(objectId) && modified <= num(deleted.get(objectId)))
                        continue;

                    String key = type + "/" + objectId;
                    Map<String, Object> stored = (Map<String, Object>) objects.get(key);
                    if (stored == null) {
                        stored = new LinkedHashMap<String, Object>();
                        stored.put("type", type);
                        stored.put("id", objectId);
                        stored.put("owner", id);
                    } else if (!visible.contains(key) || modified <= num(stored.get("modified"))) {
                        continue;
                    }
                    stored.put("lastUpdatedBy", id);
                    stored.put("modified", modified);
                    stored.put("envelope", env);
                    objects.put(key, stored);
                }
            }
        }

        Map<String, Object> own = (Map<String, Object>) configs.get(id);
        if (own == null) {
            own = new LinkedHashMap<String, Object>();
            configs.put(id, own);
        }
        Object configUpload = upload.containsKey("configs") ? upload.get("configs") : upload.get("config");
        if (configUpload instanceof List) {
            for (Object c : (List<Object>) configUpload) {
                Map<String, Object> entry = (Map<String, Object>) c;
                String name = String.valueOf(entry.get("field"));
                Object existing = own.get(name);
                if (existing == null || num(entry.get("modified")) > num(((Map<String, Object>) existing).get("modified")))
                    own.put(name, entry);
            }
        }

        // The answer: every type uploaded (empty when nothing is left) and every type the user sees.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("configs", new ArrayList<Object>(own.values()));
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        for (String type : types)
            answer.put(type, new ArrayList<Object>());
        for (String key : visible(user)) {
            Map<String, Object> stored = (Map<String, Object>) objects.get(key);
            Map<String, Object> env = new LinkedHashMap<String, Object>(envelope(stored));
            env.put("_id", stored.get("id"));
            env.put("modified", stored.get("modified"));
            env.put("owner", stored.get("owner"));
            env.put("lastUpdatedBy", stored.get("lastUpdatedBy"));
            List<Object> list = (List<Object>) answer.get(stored.get("type"));
            if (list == null) {
                list = new ArrayList<Object>();
                answer.put((String) stored.get("type"), list);
            }
            list.add(env);
        }
        out.put("objects", answer);
        out.put("date", System.currentTimeMillis() / 1000);
        return out;
    }

    // ---- state file

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        File file = new File(dataDir, "state.json");
        if (!file.isFile())
            return;
        Map<String, Object> state = Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        users = (Map<String, Object>) state.get("users");
        sessions = (Map<String, Object>) state.get("sessions");
        objects = (Map<String, Object>) state.get("objects");
        deleted = (Map<String, Object>) state.get("deleted");
        configs = (Map<String, Object>) state.get("configs");
        devices = (List<Object>) state.get("devices");
    }

    private void save() {
        if (dataDir == null)
            return;
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("users", users);
        state.put("sessions", sessions);
        state.put("objects", objects);
        state.put("deleted", deleted);
        state.put("configs", configs);
        state.put("devices", devices);
        try {
            Files.write(new File(dataDir, "state.json").toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("Could not save state: " + e.getMessage());
        }
    }
}
