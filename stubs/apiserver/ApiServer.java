// Stand-in for the app's API server (the backend behind RequestManager.ServerBaseURL, reached through
// ScorpApi, RequestManager and the multipart uploads): a small HTTP server on a loopback port that
// answers every path the app calls from an in-memory Store. Run alone: java apiserver.ApiServer [port]
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apiserver.Store.Comment;
import apiserver.Store.Conversation;
import apiserver.Store.Note;
import apiserver.Store.Packet;
import apiserver.Store.Post;
import apiserver.Store.Topic;
import apiserver.Store.User;

public class ApiServer {

    /** Route access: no token read, token read when sent, token required. */
    private static final int OPEN = 0, OPTIONAL = 1, AUTH = 2;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String root;
    private final Store store = new Store();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();
    private final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        routes();
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** The value for RequestManager.ServerBaseURL, e.g. "http://127.0.0.1:8080/api". */
    public String baseUrl() {
        return root + "/api";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** True while a request is being answered (the start harness and tests wait for quiet). */
    public boolean busy() {
        return inFlight.get() > 0;
    }

    /** The push tokens registered for a user: where a push sender would deliver (read by tests). */
    public Set<String> devices(int userId) {
        synchronized (store) {
            User u = store.users.get(userId);
            return u == null ? Set.of() : new LinkedHashSet<>(u.devices);
        }
    }

    /** A new release in the store (a test's own call): the welcome then asks older apps to update. */
    public void publishRelease(String latestVersion, String minimumVersion) {
        synchronized (store) {
            store.data.getAsJsonObject("release").addProperty("latest_version", latestVersion);
            store.data.getAsJsonObject("release").addProperty("minimum_version", minimumVersion);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in listening at " + server.baseUrl());
    }

    // ---------------------------------------------------------------- plumbing

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final Pattern pattern;
        final int access;
        final Handler handler;

        Route(String regex, int access, Handler handler) {
            this.pattern = Pattern.compile(regex);
            this.access = access;
            this.handler = handler;
        }
    }

    static final class Part {
        String name, filename, contentType;
        byte[] bytes;
    }

    static final class Req {
        String method, path, token;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        JsonObject json = new JsonObject();
        final Map<String, Part> parts = new LinkedHashMap<>();
        User user;
        Matcher m;

        int id(int group) {
            return Integer.parseInt(m.group(group));
        }

        /** A value from the query, a form or multipart field, or the JSON body. */
        String str(String key) {
            if (query.containsKey(key)) return query.get(key);
            Part p = parts.get(key);
            if (p != null && p.filename == null) return new String(p.bytes, StandardCharsets.UTF_8);
            JsonElement e = json.get(key);
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        String str(String... keys) {
            for (String k : keys) {
                if (str(k) != null) return str(k);
            }
            return null;
        }

        Integer integer(String key) {
            String v = str(key);
            try {
                return v == null || v.isEmpty() ? null : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        boolean bool(String key) {
            String v = str(key);
            return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
        }

        Part file(String... names) {
            for (String n : names) {
                Part p = parts.get(n);
                if (p != null && p.bytes.length > 0) return p;
            }
            return null;
        }
    }

    static final class Raw {
        final int status;
        final String type;
        final byte[] bytes;

        Raw(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final Map<String, Object> body;

        ApiError(int status, Map<String, Object> body) {
            super(String.valueOf(body.get("message")));
            this.status = status;
            this.body = body;
        }
    }

    /** ErrorModel shape: the app maps the first code (1-6, 22) to its own message. */
    static ApiError coded(int status, int code, String message) {
        return new ApiError(status, m("success", false, "error", List.of(code), "message", message));
    }

    /** ErrorDetailedModel shape: the app shows errors[0].error_message to the user. */
    static ApiError refused(int status, String message) {
        return new ApiError(status, m("success", false, "errors", List.of(m("error_message", message)),
                "error", List.of(status), "message", message));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private void on(String regex, int access, Handler handler) {
        routes.add(new Route(regex, access, handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            Req r = read(ex);
            Object out;
            if (r.path.startsWith("/media/")) {
                out = media(r, r.path.substring("/media/".length()));
            } else if (r.path.startsWith("/partner/")) {
                out = partnerPage(r.path.substring("/partner/".length()));
            } else {
                synchronized (store) {
                    out = dispatch(r);
                }
            }
            if (out instanceof Raw) {
                Raw raw = (Raw) out;
                send(ex, raw.status, raw.type, raw.bytes);
            } else {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ApiError e) {
            send(ex, e.status, "application/json; charset=utf-8", gson.toJson(e.body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    gson.toJson(m("success", false, "error", List.of(500), "message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
            inFlight.decrementAndGet();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/api/")) path = path.substring(4);
        int last = path.lastIndexOf('/');
        if (path.indexOf('=', last) > 0) { // a query appended without its "?"
            parseQuery(path.substring(last + 1), r.query);
            path = path.substring(0, last);
        }
        r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        parseQuery(ex.getRequestURI().getRawQuery(), r.query);
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
        r.body = ex.getRequestBody().readAllBytes();
        String type = r.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/") || (r.body.length > 2 && r.body[0] == '-' && r.body[1] == '-')) {
            multipart(r.body, type, r.parts); // sniffed too: a Content-Type header set by the caller can hide it
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(r.body, StandardCharsets.UTF_8), r.query);
        } else if (r.body.length > 0) {
            try {
                JsonElement e = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) r.json = e.getAsJsonObject();
            } catch (Exception ignored) {
                // a body that is not JSON is left unread
            }
        }
        return r;
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    /** multipart/form-data: each part's name, filename, type and bytes. */
    private static void multipart(byte[] body, String type, Map<String, Part> into) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        String boundary = bm.find() ? bm.group(1) : null;
        int firstLine = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (boundary == null && firstLine > 2) boundary = new String(body, 2, firstLine - 2, StandardCharsets.ISO_8859_1);
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int end = next - 2 >= headerEnd + 4 ? next - 2 : next; // drop the CRLF before the boundary
            Part p = new Part();
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition")) {
                    Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(line);
                    Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    if (n.find()) p.name = n.group(1);
                    if (f.find()) p.filename = f.group(1);
                } else if (lower.startsWith("content-type")) {
                    p.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            p.bytes = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            if (p.name != null) into.put(p.name, p);
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Object dispatch(Req r) throws Exception {
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(r.path);
            if (!matcher.matches()) continue;
            r.m = matcher;
            if (route.access != OPEN) authenticate(r, route.access == AUTH);
            return route.handler.handle(r);
        }
        throw coded(404, 404, "No endpoint " + r.method + " " + r.path);
    }

    /** "Authorization: Token <token>": an unknown token is always refused, a missing one where required. */
    private void authenticate(Req r, boolean required) {
        String header = r.headers.get("authorization");
        if (header != null && header.startsWith("Token ")) {
            r.token = header.substring(6).trim();
            Integer id = store.tokens.get(r.token);
            User u = id == null ? null : store.users.get(id);
            if (u == null || u.closed) throw coded(401, 401, "Invalid token.");
            r.user = u;
            u.lastActive = Store.now();
        } else if (required) {
            throw coded(401, 401, "Authentication credentials were not provided.");
        }
    }

    // ---------------------------------------------------------------- media

    private String url(String key) {
        return key == null ? null : root + "/media/" + key;
    }

    private String generated(String kind, Object id, String ext) {
        return root + "/media/gen/" + kind + "/" + id + ext;
    }

    private Object media(Req r, String key) {
        byte[] bytes;
        String type;
        if (key.startsWith("gen/")) {
            String[] s = key.split("/");
            String id = s[s.length - 1].replaceAll("\\..*", "");
            if (s.length == 3 && s[1].equals("tone")) {
                JsonObject t;
                synchronized (store) {
                    t = store.track(parseInt(id));
                }
                if (t == null) throw coded(404, 404, "No such sound.");
                bytes = Store.wav(t.get("id").getAsInt(), t.get("duration").getAsInt());
                type = "audio/wav";
            } else {
                bytes = Store.png((key.replaceAll("\\..*", "")).hashCode(), 64);
                type = "image/png";
            }
        } else {
            synchronized (store) {
                Store.Media md = store.media.get(key);
                if (md == null) throw coded(404, 404, "No such file.");
                bytes = md.bytes;
                type = md.contentType;
                String range = r.headers.get("range");
                Post p = md.videoOfPost == null ? null : store.posts.get(md.videoOfPost);
                if (p != null && r.method.equals("GET") && (range == null || range.matches("bytes=0-.*"))) {
                    p.views++; // a watch is counted each time a player or downloader starts the video
                }
            }
        }
        String range = r.headers.get("range");
        Matcher rm = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (rm != null && rm.matches() && bytes.length > 0) {
            int start = rm.group(1).isEmpty() ? Math.max(0, bytes.length - parseInt(rm.group(2))) : parseInt(rm.group(1));
            int end = rm.group(1).isEmpty() || rm.group(2).isEmpty() ? bytes.length - 1 : Math.min(parseInt(rm.group(2)), bytes.length - 1);
            if (start <= end && start < bytes.length) {
                return new Raw(206, type, java.util.Arrays.copyOfRange(bytes, start, end + 1));
            }
        }
        return new Raw(200, type, r.method.equals("HEAD") ? new byte[0] : bytes);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String keep(Part p) {
        byte[] b = p.bytes;
        String type = p.contentType != null ? p.contentType : "application/octet-stream", ext = "";
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            type = "image/jpeg";
        } else if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            type = "image/png";
        } else if (b.length > 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
            type = "video/mp4";
        }
        if (type.contains("jpeg")) ext = ".jpg";
        else if (type.contains("png")) ext = ".png";
        else if (type.contains("mp4") || type.startsWith("video")) ext = ".mp4";
        return store.putMedia(b, type, ext);
    }

    private Object partnerPage(String code) {
        String html;
        synchronized (store) {
            Integer id = store.partnerCodes.get(code);
            User u = id == null ? null : store.users.get(id);
            if (u == null) return new Raw(404, "text/html; charset=utf-8", "<html><body>Link expired.</body></html>".getBytes(StandardCharsets.UTF_8));
            int posts = postsBy(u, u).size(), views = 0, likes = 0;
            for (Post p : postsBy(u, u)) {
                views += p.views;
                likes += p.likes.size();
            }
            html = "<html><head><title>Partner program</title></head><body><h1>Partner program</h1><p>@" + escape(u.username)
                    + "</p><p>Posts: " + posts + "<br>Views: " + views + "<br>Likes received: " + likes + "</p><p>"
                    + (posts >= store.dataInt("partner_min_posts") ? "You can join the partner program."
                    : "Post " + (store.dataInt("partner_min_posts") - posts) + " more videos to join the partner program.")
                    + "</p></body></html>";
        }
        return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- rendering

    private static long age(long created) {
        return Math.max(0, (Store.now() - created) / 1000);
    }

    private int followers(User u) {
        int n = 0;
        for (User f : store.users.values()) {
            if (store.active(f) && f.following.contains(u.id)) n++;
        }
        return n;
    }

    private Map<String, Object> user(User u, User viewer) {
        return m("username", u.username, "id", u.id, "first_name", u.firstName, "last_name", u.lastName,
                "follower_count", followers(u), "email", viewer != null && viewer.id == u.id ? u.email : null);
    }

    private Map<String, Object> owner(User u, User viewer) {
        return m("user", user(u, viewer), "small_picture", url(u.smallPicture),
                "followed", viewer != null && viewer.following.contains(u.id), "info", u.info,
                "blocked_by_user", viewer != null && u.blocked.contains(viewer.id),
                "blocked_by_you", viewer != null && viewer.blocked.contains(u.id));
    }

    private Map<String, Object> anonymous() {
        String name = store.data.get("anonymous_name").getAsString();
        return m("user", m("username", name, "id", 0, "first_name", name, "last_name", "", "follower_count", 0),
                "followed", false, "blocked_by_user", false, "blocked_by_you", false);
    }

    private Map<String, Object> suggested(User u, User viewer) {
        return m("small_picture", url(u.smallPicture), "followed", viewer.following.contains(u.id), "user", user(u, viewer));
    }

    private Map<String, Object> topic(Topic t) {
        if (t == null) return null;
        List<Post> posts = store.postsOfTopic(t);
        long last = t.created;
        for (Post p : posts) last = Math.max(last, p.created);
        return m("id", t.id, "title", t.title, "post_count", posts.size(), "last_post_added", (int) (last / 1000),
                "followed", false);
    }

    private List<Map<String, Object>> mentions(String text, List<int[]> mentions) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int[] mention : mentions) {
            User u = store.users.get(mention[2]);
            if (u == null) continue;
            String part = text != null && mention[0] >= 0 && mention[0] + mention[1] <= text.length()
                    ? text.substring(mention[0], mention[0] + mention[1]) : "@" + u.username;
            out.add(m("offset", mention[0], "length", mention[1], "type", "user", "text", part,
                    "object", m("user", user(u, null))));
        }
        return out;
    }

    private String commentRefusal(Post p, User viewer) {
        User o = store.users.get(p.owner);
        if (viewer == null || viewer.id == o.id) return null;
        if (store.blockedBetween(o, viewer)) return "You can't comment on this post.";
        if ("followings".equals(o.commentPrivacy) && !o.following.contains(viewer.id)) {
            return p.anonymous ? "Comments on this post are limited." : "@" + o.username + " only allows comments from people they follow.";
        }
        return null;
    }

    private String shareRefusal(Post p, User viewer) {
        User o = store.users.get(p.owner);
        return "me".equals(o.sharePrivacy) && (viewer == null || viewer.id != o.id) ? "Sharing is turned off for this post." : null;
    }

    private static Map<String, Object> setting(String refusal) {
        return m("on", refusal == null, "reason", refusal);
    }

    private Map<String, Object> post(Post p, User viewer) {
        User o = store.users.get(p.owner);
        boolean hidden = p.anonymous && (viewer == null || viewer.id != o.id);
        return m("id", p.id, "owner", hidden ? anonymous() : owner(o, viewer), "topic", topic(store.topics.get(p.topic)),
                "thumbnail", url(p.thumbnail), "video", url(p.video), "description", p.description,
                "video_info", p.videoInfo, "elapsed_time", age(p.created), "like_count", p.likes.size(),
                "comment_count", store.visibleComments(p), "view_count", p.views, "share_count", p.shares,
                "liked", viewer != null && p.likes.containsKey(viewer.id), "favorited", false,
                "featured", p.likes.size() >= store.dataInt("featured_min_likes"),
                "mentions", mentions(p.description, p.mentions),
                "privacy", m("comment", setting(commentRefusal(p, viewer)), "share", setting(shareRefusal(p, viewer))),
                "external_audio", p.audio == null ? null : track(store.track(p.audio)));
    }

    private List<Map<String, Object>> posts(List<Post> list, User viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Post p : list) out.add(post(p, viewer));
        return out;
    }

    private Map<String, Object> comment(Comment c, User viewer) {
        return m("id", c.id, "content", c.content, "elapsed_time", age(c.created),
                "owner", owner(store.users.get(c.owner), viewer), "mentions", mentions(c.content, c.mentions));
    }

    private Map<String, Object> track(JsonObject t) {
        if (t == null) return null;
        int id = t.get("id").getAsInt();
        return m("id", id, "name", t.get("name").getAsString(), "description", t.get("description").getAsString(),
                "duration", t.get("duration").getAsInt(), "photo", generated("cover/audio", id, ".png"),
                "file", generated("tone", id, ".wav"), "external_links", gson.fromJson(t.get("external_links"), Map.class));
    }

    private List<String> badges(User u) {
        return followers(u) >= store.dataInt("verified_min_followers") ? List.of("verified") : List.of();
    }

    private Map<String, Object> profile(User t, User viewer) {
        boolean self = viewer.id == t.id;
        int views = 0, received = 0, liked = 0, following = 0;
        List<Post> own = postsBy(t, viewer);
        for (Post p : postsBy(t, t)) {
            views += p.views;
            received += p.likes.size();
        }
        for (Post p : store.posts.values()) {
            if (!p.deleted && p.likes.containsKey(t.id)) liked++;
        }
        for (int id : t.following) {
            if (store.active(store.users.get(id))) following++;
        }
        Conversation c = self ? null : privateConversation(viewer, t, false);
        return m("user", user(t, viewer), "small_picture", url(t.smallPicture), "profile_picture", url(t.profilePicture),
                "following_count", following, "follower_count", followers(t), "view_count", views,
                "post_count", own.size(), "like_count", liked, "received_like_count", received, "info", t.info,
                "gender", t.gender, "website", t.website, "badges", badges(t),
                "followed", viewer.following.contains(t.id), "stalked", viewer.stalking.contains(t.id),
                "phone_number", self ? t.phone : null, "birthdate", self ? t.birthdate : null,
                "blocked_by_user", t.blocked.contains(viewer.id), "blocked_by_you", viewer.blocked.contains(t.id),
                "privacy", m("share", m("post", t.sharePrivacy), "comment", m("create", t.commentPrivacy),
                        "chat", m("anonymous_message", t.anonymousPrivacy, "private_message", t.privateMessagePrivacy)),
                "messaging_permission", self ? null : permission(viewer, t, c));
    }

    private Map<String, Object> shareTexts(Post p) {
        User o = store.users.get(p.owner);
        String link = store.data.get("app_link").getAsString() + "s/" + p.id;
        String who = p.anonymous ? "" : " by @" + o.username;
        String title = store.topics.get(p.topic).title;
        return m("other", "Watch \"" + title + "\"" + who + ": " + link, "twitter", "\"" + title + "\"" + who + " " + link,
                "whatsapp", "Watch this: \"" + title + "\"" + who + " " + link,
                "facebook", "\"" + title + "\"" + who, "instagram", "#" + title.replaceAll("\\s+", "") + who);
    }

    // ---------------------------------------------------------------- lists and paging

    /** A paging cursor value, whether the app sent it flat (?offset=10), nested or as JSON. */
    private static Integer cursor(Req r, String key) {
        String v = r.query.get(key);
        for (String holder : new String[]{"next", "previous", "meta"}) {
            if (v != null) break;
            v = r.query.containsKey(holder + "[" + key + "]") ? r.query.get(holder + "[" + key + "]") : r.query.get(holder + "." + key);
            String j = r.query.get(holder);
            if (v == null && j != null && j.startsWith("{")) {
                try {
                    JsonElement e = JsonParser.parseString(j).getAsJsonObject().get(key);
                    if (e != null && !e.isJsonNull()) v = e.getAsString();
                } catch (Exception ignored) {
                    // not JSON
                }
            }
        }
        if (v == null && r.json.has("meta") && r.json.get("meta").isJsonObject()) {
            JsonObject meta = r.json.getAsJsonObject("meta"); // a serialised org.json meta keeps its values here
            if (meta.has("nameValuePairs") && meta.get("nameValuePairs").isJsonObject()) meta = meta.getAsJsonObject("nameValuePairs");
            if (meta.has(key) && meta.get(key).isJsonPrimitive()) v = meta.get(key).getAsString();
        }
        try {
            return v == null ? null : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Pages whose meta is the next cursor itself (feeds, users, notifications): meta carries the
     * flags and the next offset, and is left out when nothing follows.
     */
    private <T> List<T> flatPage(Req r, List<T> all, Map<String, Object> out, Map<String, Object> flags) {
        int size = store.dataInt("page_size");
        Integer c = cursor(r, "offset");
        int off = c == null ? 0 : Math.max(0, c);
        List<T> page = new ArrayList<>(all.subList(Math.min(off, all.size()), Math.min(off + size, all.size())));
        Map<String, Object> meta = null;
        if (off + size < all.size()) {
            meta = new LinkedHashMap<>(flags);
            meta.put("offset", off + size);
        } else if (off == 0 && !flags.isEmpty()) {
            meta = new LinkedHashMap<>(flags);
            meta.put("offset", all.size());
        }
        out.put("meta", meta);
        return page;
    }

    /** Pages whose meta holds a "next" cursor, absent on the last page. */
    private <T> List<T> nextPage(Req r, List<T> all, Map<String, Object> out, boolean dropMetaAtEnd) {
        int size = store.dataInt("page_size");
        Integer c = cursor(r, "offset");
        int off = c == null ? 0 : Math.max(0, c);
        List<T> page = new ArrayList<>(all.subList(Math.min(off, all.size()), Math.min(off + size, all.size())));
        boolean more = off + size < all.size();
        if (more || !dropMetaAtEnd) out.put("meta", m("next", more ? m("offset", off + size) : null));
        return page;
    }

    private boolean visible(Post p, User viewer) {
        User o = store.users.get(p.owner);
        return !p.deleted && store.active(o) && !p.reportedBy.contains(viewer.id) && !store.blockedBetween(o, viewer);
    }

    private List<Post> visiblePosts(User viewer) {
        List<Post> out = new ArrayList<>();
        for (Post p : store.posts.values()) {
            if (visible(p, viewer)) out.add(p);
        }
        return out;
    }

    /** Posts of a user as the viewer sees them: anonymous ones only for their owner. */
    private List<Post> postsBy(User u, User viewer) {
        List<Post> out = new ArrayList<>();
        for (Post p : store.posts.values()) {
            if (p.owner == u.id && visible(p, viewer) && (!p.anonymous || viewer.id == u.id)) out.add(p);
        }
        return sort(out, "recent");
    }

    private static double popularity(Post p, Store store) {
        return p.likes.size() * 3 + store.visibleComments(p) * 2 + p.views + p.shares * 2;
    }

    private List<Post> sort(List<Post> list, String order) {
        Comparator<Post> recent = Comparator.comparingLong((Post p) -> p.created).thenComparingInt(p -> p.id).reversed();
        ToDoubleFunction<Post> score;
        if (order.equals("popular")) {
            score = p -> popularity(p, store);
        } else if (order.equals("trending")) {
            score = p -> (popularity(p, store) + 1) / Math.pow(age(p.created) / 3600.0 + 2, 1.5);
        } else {
            list.sort(recent);
            return list;
        }
        list.sort(Comparator.comparingDouble(score).reversed().thenComparing(recent));
        return list;
    }

    private Map<String, Object> feed(Req r, List<Post> list, Map<String, Object> flags, boolean withSuggestions) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Post> page = flatPage(r, list, out, flags);
        out.put("posts", posts(page, r.user));
        Integer c = cursor(r, "offset");
        if (withSuggestions && (c == null || c == 0)) {
            List<User> candidates = suggestions(r.user);
            if (!candidates.isEmpty()) {
                int size = store.dataInt("page_size");
                out.put("suggested", m("meta", m("next", candidates.size() > size ? m("offset", size) : null,
                        "location", Math.max(1, Math.min(3, page.size()))),
                        "users", suggestedUsers(candidates.subList(0, Math.min(size, candidates.size())), r.user)));
            }
        }
        return out;
    }

    private List<User> suggestions(User viewer) {
        List<User> out = new ArrayList<>();
        for (User u : store.users.values()) {
            if (u.id != viewer.id && store.active(u) && !viewer.following.contains(u.id) && !viewer.declined.contains(u.id)
                    && !store.blockedBetween(u, viewer)) out.add(u);
        }
        Map<Integer, Integer> followerCounts = new HashMap<>(), postCounts = new HashMap<>();
        for (User u : out) {
            followerCounts.put(u.id, followers(u));
            postCounts.put(u.id, postsBy(u, viewer).size());
        }
        out.sort(Comparator.comparingInt((User u) -> followerCounts.get(u.id)).thenComparingInt(u -> postCounts.get(u.id))
                .thenComparingInt(u -> u.id).reversed());
        return out;
    }

    private List<Map<String, Object>> suggestedUsers(List<User> list, User viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (User u : list) out.add(suggested(u, viewer));
        return out;
    }

    private Map<String, Object> users(Req r, List<User> list, Map<String, Object> extra) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("users", suggestedUsers(flatPage(r, list, out, Map.of()), r.user));
        if (extra != null) out.put("extra", extra);
        return out;
    }

    // ---------------------------------------------------------------- validation

    private String usernameError(String name, User self) {
        if (name == null || name.trim().isEmpty()) return "Please enter a username.";
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9._]{2,29}")) {
            return "Usernames are 3 to 30 letters, digits, dots or underscores and start with a letter or digit.";
        }
        User other = store.byUsername(name);
        return other != null && other != self ? "This username is already taken." : null;
    }

    private String emailError(String email, User self) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Please enter a valid e-mail address.";
        User other = store.byEmail(email.trim());
        return other != null && other != self ? "This e-mail address is already in use." : null;
    }

    private static String passwordError(String password) {
        if (password == null || password.length() < 6) return "Your password must be at least 6 characters.";
        return password.length() > 128 ? "Your password must be at most 128 characters." : null;
    }

    private static String fullNameError(String name) {
        if (name == null || name.trim().isEmpty()) return "Please enter your full name.";
        if (name.trim().length() > 60) return "Your full name can be at most 60 characters.";
        return name.trim().matches("[\\p{L} .'-]+") ? null : "Your full name can contain only letters.";
    }

    private static String clean(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replace("ı", "i").replaceAll("[^a-z0-9]", "");
    }

    private List<String> usernameSuggestions(String first, String last, String email) {
        String f = clean(first), l = clean(last), e = clean(email == null ? "" : email.replaceAll("@.*", ""));
        Set<String> candidates = new LinkedHashSet<>();
        if (!f.isEmpty() && !l.isEmpty()) {
            candidates.add(f + l);
            candidates.add(f + "." + l);
            candidates.add(f + "_" + l);
            candidates.add(l + f);
        }
        if (!e.isEmpty()) candidates.add(e);
        if (!f.isEmpty()) candidates.add(f);
        String base = !f.isEmpty() ? f + l : !e.isEmpty() ? e : "user";
        List<String> out = new ArrayList<>();
        for (String c : candidates) {
            if (out.size() < 5 && usernameError(c, null) == null) out.add(c);
        }
        for (int n = 1; out.size() < 5; n++) {
            String c = (base.length() < 3 ? base + "user" : base) + (n * 7 + base.length());
            if (usernameError(c, null) == null && !out.contains(c)) out.add(c);
        }
        return out;
    }

    // ---------------------------------------------------------------- conversations

    private User other(Conversation c, User viewer) {
        return store.users.get(c.a == viewer.id ? c.b : c.a);
    }

    private Conversation privateConversation(User a, User b, boolean create) {
        for (Conversation c : store.conversations.values()) {
            if (!c.anonymous && ((c.a == a.id && c.b == b.id) || (c.a == b.id && c.b == a.id))) return c;
        }
        return create ? newConversation(a, b, false) : null;
    }

    private Conversation newConversation(User a, User b, boolean anonymous) {
        Conversation c = new Conversation();
        c.id = store.nextConversation++;
        c.a = a.id;
        c.b = b.id;
        c.anonymous = anonymous;
        c.created = Store.now();
        store.conversations.put(c.id, c);
        return c;
    }

    private Conversation conversationOf(Req r, int id) {
        Conversation c = store.conversations.get(id);
        if (c == null || (c.a != r.user.id && c.b != r.user.id)) throw refused(404, "This conversation does not exist.");
        return c;
    }

    private String messagingRefusal(User viewer, User other, Conversation c) {
        if ((c != null && c.blockedBy.contains(viewer.id)) || viewer.blocked.contains(other.id)) return "You've blocked this user.";
        if ((c != null && c.blockedBy.contains(other.id)) || other.blocked.contains(viewer.id) || !store.active(other)) {
            return "You can't send messages to this user.";
        }
        boolean anonymous = c != null && c.anonymous;
        if (anonymous && c.a == viewer.id && "closed".equals(other.anonymousPrivacy)) return "This user doesn't accept anonymous messages.";
        if (!anonymous && "followings".equals(other.privateMessagePrivacy) && !other.following.contains(viewer.id)
                && !(c != null && sentBy(c, other.id))) {
            return "@" + other.username + " only receives messages from people they follow.";
        }
        return null;
    }

    private Map<String, Object> permission(User viewer, User other, Conversation c) {
        String refusal = messagingRefusal(viewer, other, c);
        return m("allowed", refusal == null, "reason", refusal);
    }

    private static boolean sentBy(Conversation c, int userId) {
        for (Packet p : c.packets) {
            if (p.sender == userId) return true;
        }
        return false;
    }

    private List<Packet> packetsFor(Conversation c, User viewer) {
        long from = c.deletedUpTo.getOrDefault(viewer.id, 0L);
        List<Packet> out = new ArrayList<>();
        for (Packet p : c.packets) {
            if (p.id > from) out.add(p);
        }
        return out;
    }

    private Map<String, Object> conversation(Conversation c, User viewer) {
        User o = other(c, viewer);
        boolean hidden = c.anonymous && viewer.id == c.b;
        Map<String, Object> who = hidden ? anonymous() : owner(o, viewer);
        who.put("blocked_by_you", viewer.blocked.contains(o.id) || c.blockedBy.contains(viewer.id));
        String type = !c.anonymous ? "private" : viewer.id == c.a ? "self_anonymous" : "user_anonymous";
        return m("id", String.valueOf(c.id), "user", who, "type", type,
                "must_show_initial_actions", viewer.id == c.b && !c.approved && c.blockedBy.isEmpty() && sentBy(c, c.a) && !sentBy(c, c.b),
                "is_started", !c.packets.isEmpty(), "messaging_permission", permission(viewer, o, c));
    }

    private Map<String, Object> packet(Packet p, User viewer) {
        boolean mine = p.sender == viewer.id, openable = !mine && !p.opened;
        String label = p.type.equals("text_message") ? "Message" : p.type.equals("picture_message") ? "Photo"
                : p.type.equals("snap_picture_message") ? "Snap photo" : "Snap video";
        Map<String, Object> out = m("id", p.id, "type", p.type, "owner_type", mine ? 2 : 3, "elapsed_time", age(p.created),
                "human_readable_type", label);
        String state = mine ? (p.opened ? "Opened" : "Delivered") : (p.opened ? "Opened" : "Tap to view");
        switch (p.type) {
            case "text_message":
                out.put("text_message", m("text", p.text));
                break;
            case "picture_message":
                out.put("picture_message", m("picture", url(p.media), "text", label, "title", label));
                break;
            case "snap_picture_message":
                out.put("snap_picture_message", m("snap_picture", openable ? url(p.media) : null, "text", label,
                        "title", label, "subtitle", state, "openable", openable));
                break;
            default:
                out.put("snap_video_message", m("snap_video", openable ? url(p.media) : null, "text", label,
                        "title", label, "subtitle", state, "openable", openable));
        }
        return out;
    }

    private Map<String, Object> addPacket(Req r, Conversation c, String type, String text, String media) {
        User o = other(c, r.user);
        String refusal = messagingRefusal(r.user, o, c);
        if (refusal != null) throw refused(403, refusal);
        Packet p = new Packet();
        p.id = store.nextPacket++;
        p.sender = r.user.id;
        p.type = type;
        p.text = text;
        p.media = media;
        p.created = Store.now();
        c.packets.add(p);
        c.seenUpTo.put(r.user.id, p.id);
        if (r.user.id == c.b) c.approved = true; // answering accepts the request
        return m("success", true, "packet", packet(p, r.user));
    }

    private Map<String, Object> block(User viewer, User other, boolean withUser) {
        if (withUser) {
            viewer.blocked.add(other.id);
            viewer.following.remove(other.id);
            other.following.remove(viewer.id);
            viewer.stalking.remove(other.id);
            other.stalking.remove(viewer.id);
        }
        return m("success", true, "messaging_permission", permission(viewer, other, privateConversation(viewer, other, false)));
    }

    private Map<String, Object> boostStatus(User u) {
        long left = Math.max(0, (u.boostUntil - Store.now()) / 1000);
        return m("active", left > 0, "remaining_time", left);
    }

    // ---------------------------------------------------------------- account helpers

    private Map<String, Object> loggedIn(User u) {
        u.closed = false; // logging in again reopens an account closed for a while
        return m("success", true, "token", store.issueToken(u), "user_id", u.id);
    }

    private User target(Req r, int group) {
        User u = store.users.get(r.id(group));
        if (!store.active(u)) throw coded(404, 404, "This user does not exist.");
        return u;
    }

    private Post postOf(Req r, int id) {
        Post p = store.posts.get(id);
        if (p == null || !visible(p, r.user)) throw refused(404, "This post is no longer available.");
        return p;
    }

    private Topic topicOf(int id) {
        Topic t = store.topics.get(id);
        if (t == null) throw coded(404, 404, "This topic does not exist.");
        return t;
    }

    private JsonObject trackOf(int id) {
        JsonObject t = store.track(id);
        if (t == null) throw coded(404, 404, "This sound does not exist.");
        return t;
    }

    private List<int[]> readMentions(Req r, String text) {
        List<int[]> out = new ArrayList<>();
        JsonElement e = r.json.get("mentions");
        if (e == null || !e.isJsonArray()) return out;
        for (JsonElement x : e.getAsJsonArray()) {
            JsonObject o = x.getAsJsonObject();
            int id = o.has("id") ? (int) o.get("id").getAsDouble() : -1;
            int offset = o.has("offset") ? o.get("offset").getAsInt() : -1, length = o.has("length") ? o.get("length").getAsInt() : 0;
            if (store.active(store.users.get(id)) && offset >= 0 && text != null && offset + length <= text.length()) {
                out.add(new int[]{offset, length, id});
            }
        }
        return out;
    }

    private String privacy(Req r, String... allowed) {
        String v = r.str("privacy");
        for (String a : allowed) {
            if (a.equals(v)) return v;
        }
        throw coded(400, 400, "privacy must be one of " + String.join(", ", allowed));
    }

    private int landingTab(List<Post> posts) {
        for (Post p : posts) {
            if (!p.likes.isEmpty()) return 0; // popular
        }
        return 2; // new
    }

    private List<Post> byAudio(User viewer, int audio) {
        List<Post> out = new ArrayList<>();
        for (Post p : visiblePosts(viewer)) {
            if (p.audio != null && p.audio == audio) out.add(p);
        }
        return out;
    }

    private int tracksUsed(JsonArray trackIds, Integer topicId) {
        int n = 0;
        for (Post p : store.posts.values()) {
            if (p.deleted || p.audio == null || (topicId != null && p.topic != topicId)) continue;
            for (JsonElement t : trackIds) {
                if (t.getAsInt() == p.audio) n++;
            }
        }
        return n;
    }

    private boolean categoriesOffered() {
        return store.data.getAsJsonArray("topic_categories").size() > 0;
    }

    private List<Map<String, Object>> categories(User u, boolean onlyUnfollowed) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonElement e : store.data.getAsJsonArray("topic_categories")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            if (onlyUnfollowed && u.categories.contains(id)) continue;
            out.add(m("id", id, "name", e.getAsJsonObject().get("name").getAsString(),
                    "photo", generated("cover/category", id, ".png"), "followed", u.categories.contains(id)));
        }
        return out;
    }

    private boolean knownCategory(int id) {
        for (JsonElement e : store.data.getAsJsonArray("topic_categories")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return true;
        }
        return false;
    }

    private List<Map<String, Object>> contentGroups(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonElement e : store.data.getAsJsonArray("content_groups")) {
            String id = e.getAsJsonObject().get("id").getAsString();
            out.add(m("id", id, "repr", e.getAsJsonObject().get("repr").getAsString(), "chosen", String.valueOf(id.equals(u.contentGroup))));
        }
        return out;
    }

    private int unseenNotes(User u) {
        int n = 0;
        for (Note note : notesFor(u)) {
            if (!note.seen) n++;
        }
        return n;
    }

    private List<Note> notesFor(User u) {
        List<Note> out = new ArrayList<>();
        boolean posted = !postsBy(u, u).isEmpty();
        for (Note n : store.notes) {
            if (n.to != u.id) continue;
            if (n.type.equals("record_first_video")) {
                if (!posted) out.add(n);
                continue;
            }
            User from = store.users.get(n.from);
            Post p = n.post == 0 ? null : store.posts.get(n.post);
            Comment c = n.comment == 0 ? null : store.comments.get(n.comment);
            if (!store.active(from) || store.blockedBetween(from, u) || (p != null && p.deleted) || (c != null && c.deleted)) continue;
            out.add(n);
        }
        Collections.reverse(out);
        return out;
    }

    private Map<String, Object> note(Note n, User viewer) {
        Post p = n.post == 0 ? null : store.posts.get(n.post);
        Comment c = n.comment == 0 ? null : store.comments.get(n.comment);
        User from = store.users.get(n.from);
        boolean hidden = p != null && p.anonymous && from != null && from.id == p.owner;
        return m("notification_type", n.type, "related_user", from == null ? null : hidden ? anonymous() : owner(from, viewer),
                "post", p == null ? null : post(p, viewer), "comment", c == null ? null : m("id", c.id, "content", c.content),
                "elapsed_time", age(n.created));
    }

    /** Points from gifts received: all of them, or those not yet paid out. */
    private Map<String, Object> giftPoints(User u, boolean total) {
        int points = total ? u.giftPoints : u.giftPoints - u.cashedOutPoints;
        return m("points_integer", points, "text", store.text(total ? "cashout_total_gift_points_text" : "cashout_gift_points_text"),
                "points", String.valueOf(points));
    }

    /** GiftNotification: a gift received on a post, or a thank-you video received for a gift sent. */
    private Map<String, Object> giftNote(Store.GiftNote n, User viewer) {
        User from = store.users.get(n.from);
        Map<String, Object> out = m("id", n.id, "type", n.type, "elapsed_time", age(n.created), "seen", n.seen,
                "user", from == null ? null : owner(from, viewer));
        if (n.type.equals("gift_sent")) {
            JsonObject g = store.gift(n.gift);
            out.put("gift_sent", m("gift_data", List.of(m("number_of_items", n.count, "gift", m("id", n.gift,
                            "name", g.get("name").getAsString(), "cost", g.get("cost").getAsInt(), "photo", generated("gift", n.gift, ".png"),
                            "message_available", false, "snap_video_available", true))),
                    "post_id", n.post, "guid", n.guid, "message_sent", false, "snap_video_sent", n.snapVideoSent, "thanks_sent", n.snapVideoSent));
        } else {
            out.put("snap_video", m("video", url(n.video), "snap_video_sent", true, "message_sent", false, "opened", n.opened));
        }
        return out;
    }

    /** The thank-you video for a gift received: one per gift, kept and sent to the giver as a snap_video note. */
    private Map<String, Object> thankForGift(Req r, Store.GiftNote gift) {
        if (gift.snapVideoSent) throw refused(409, "You already sent a video for this gift.");
        Part video = r.file("video");
        if (video == null) throw refused(400, "No video was sent.");
        gift.snapVideoSent = true;
        Store.GiftNote thanks = store.giftNote(gift.from, "snap_video", r.user.id);
        thanks.about = gift.id;
        thanks.video = keep(video);
        return m("success", true);
    }

    /** The app's version from its User-Agent ("SocialApp/1.0 (...)") against the release: none, soft or forced. */
    private Map<String, Object> versionCheck(String userAgent) {
        Matcher v = Pattern.compile("^SocialApp/(\\d+(?:\\.\\d+)*)").matcher(userAgent == null ? "" : userAgent);
        if (!v.find()) return null;
        JsonObject release = store.data.getAsJsonObject("release");
        boolean force = compareVersions(v.group(1), release.get("minimum_version").getAsString()) < 0;
        if (!force && compareVersions(v.group(1), release.get("latest_version").getAsString()) >= 0) return null;
        return m("title", release.get("title").getAsString(),
                "message", release.get(force ? "force_message" : "message").getAsString(),
                "ok_button_text", release.get("ok_button_text").getAsString(),
                "cancel_button_text", release.get(force ? "force_cancel_button_text" : "cancel_button_text").getAsString(),
                "force", force);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parseInt(x[i]) : 0, i < y.length ? parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static boolean validWallet(String id) {
        return id != null && id.matches("\\d{10}");
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        String id = "(\\d+)";

        // accounts
        on("/v1/login", OPEN, r -> {
            User u = store.byLogin(r.str("username"));
            if (u == null || !Store.checkPassword(u, r.str("password"))) throw coded(400, 3, "Invalid username or password.");
            return loggedIn(u);
        });
        on("/v104/facebook_login", OPEN, r -> {
            String fb = r.str("fb_token");
            if (fb == null || fb.isEmpty()) throw coded(400, 400, "A Facebook token is required.");
            User u = store.byFacebook(fb);
            if (u != null) return loggedIn(u);
            String username = r.str("username");
            if (username == null || username.isEmpty()) {
                // a new Facebook account first picks a username; the suggestions come from the token
                List<String> s = usernameSuggestions("fb" + Integer.toString(Math.abs(fb.hashCode()) % 100000, 36), "", null);
                return m("success", true, "username_suggestion", s.get(0), "username_suggestions", s);
            }
            String error = usernameError(username, null);
            if (error != null) throw coded(400, store.byUsername(username) != null ? 1 : 4, error);
            u = store.newUser(username, null);
            u.fbToken = fb;
            return loggedIn(u);
        });
        on("/v104/access_grant", OPEN, r -> {
            String grant = store.randomHex(16);
            store.grants.add(grant);
            return m("access_grant", grant);
        });
        on("/v104/signup", OPEN, r -> {
            String email = r.str("email"), username = r.str("username"), password = r.str("password");
            String grant = r.str("access_grant");
            if (grant == null || grant.isEmpty()) throw coded(403, 403, "Sign-up needs an access grant.");
            String error = usernameError(username, null);
            if (error != null) throw coded(400, store.byUsername(username) != null ? 1 : 4, error);
            error = emailError(email, null);
            if (error != null) throw coded(400, email != null && store.byEmail(email.trim()) != null ? 2 : 6, error);
            error = passwordError(password);
            if (error != null) throw coded(400, 5, error);
            User u = store.newUser(username, email.trim());
            store.setPassword(u, password);
            u.firstName = r.str("first_name") == null ? "" : r.str("first_name");
            u.lastName = r.str("last_name") == null ? "" : r.str("last_name");
            return loggedIn(u);
        });
        on("/v110/validation/(username|email|password|fullname)", OPEN, r -> {
            String text = r.str("text"), kind = r.m.group(1);
            String error = kind.equals("username") ? usernameError(text, null) : kind.equals("email") ? emailError(text, null)
                    : kind.equals("password") ? passwordError(text) : fullNameError(text);
            return error == null ? m("valid", true) : m("valid", false, "error_message", error);
        });
        on("/v110/username_suggestions", OPTIONAL, r ->
                m("username_suggestions", usernameSuggestions(r.str("first_name"), r.str("last_name"), r.str("email"))));
        on("/v1/forgot_password", OPTIONAL, r -> {
            User u = store.byLogin(r.str("user"));
            if (u == null) throw coded(404, 404, "There is no account with this username or e-mail.");
            store.forgotRequests.put(store.randomHex(16), u.id);
            return m("success", true, "message", u.email == null ? "Log in with Facebook to reach this account."
                    : "Instructions were sent to " + u.email.replaceAll("(?<=.).(?=[^@]*@)", "*"));
        });
        on("/v1/logout", AUTH, r -> {
            store.tokens.remove(r.token);
            return m("success", true);
        });
        on("/v1/change_password", AUTH, r -> {
            if (!Store.checkPassword(r.user, r.str("old_password")) && r.user.passwordHash != null) {
                throw coded(400, 3, "The current password is wrong.");
            }
            String error = passwordError(r.str("new_password"));
            if (error != null) throw coded(400, 5, error);
            store.setPassword(r.user, r.str("new_password"));
            return m("success", true);
        });
        on("/v110/user/account_close", AUTH, r -> {
            r.user.closed = true;
            r.user.closedForGood = r.bool("permanent");
            store.dropTokens(r.user);
            return m("success", true, "permanent", r.user.closedForGood);
        });
        on("/v104/user/facebook_connect", AUTH, r -> {
            String fb = r.str("fb_token");
            if (fb == null || fb.isEmpty()) throw coded(400, 400, "A Facebook token is required.");
            User other = store.byFacebook(fb);
            if (other != null && other != r.user) throw coded(400, 22, "This Facebook account is connected to another user.");
            r.user.fbToken = fb;
            return m("success", true, "user_id", r.user.id);
        });

        // start-up data
        on("/v110/welcome", AUTH, r -> {
            User u = r.user;
            JsonObject settings = store.data.getAsJsonObject("welcome_settings").deepCopy();
            JsonObject extra = settings.getAsJsonObject("extra_options");
            extra.addProperty("show_topic_category_selection", categoriesOffered() && u.categories.isEmpty() && !u.categoriesSkipped);
            extra.getAsJsonObject("shuffle").getAsJsonObject("decide_anonymous_messages").addProperty("on", !u.anonymousDecided);
            Map<String, Object> versionCheck = versionCheck(r.headers.get("user-agent"));
            if (versionCheck != null) extra.add("version_check", gson.toJsonTree(versionCheck));
            boolean eligible = postsBy(u, u).size() >= store.dataInt("partner_min_posts");
            boolean spent = false;
            for (Store.Purchase p : store.purchases.values()) spent |= p.user == u.id && p.consumed;
            return m("user_id", u.id, "user", m("username", u.username, "user_id", u.id,
                            "settings", m("shuffle_hidden", u.shuffleHidden, "show_categories", categoriesOffered(),
                                    "partner_program_active", eligible && store.partnerCodes.containsValue(u.id),
                                    "partner_program_eligible", eligible)),
                    "fb_connected", u.fbToken != null, "has_spent_coins", spent,
                    "initial_notification_badge", unseenNotes(u), "settings", settings,
                    "cg_choices", u.contentGroup == null && store.data.getAsJsonArray("content_groups").size() > 0 ? contentGroups(u) : null);
        });
        on("/v1/client_variables", OPTIONAL, r -> m("variables", store.data.get("client_variables")));
        on("/v2/config", OPTIONAL, r -> store.data.get("v2_config"));
        on("/v1/rules", OPTIONAL, r -> {
            JsonObject rules = store.data.getAsJsonObject("rules");
            String locale = r.str("locale") == null ? "en" : r.str("locale").toLowerCase(Locale.ROOT);
            return m("rules", (rules.has(locale) ? rules.get(locale) : rules.get("en")).getAsString(), "locale", rules.has(locale) ? locale : "en");
        });
        on("/v110/device/register", OPTIONAL, r -> {
            String token = r.str("device_token");
            if (token == null || token.isEmpty()) throw coded(400, 400, "A device token is required.");
            if (r.user != null) r.user.devices.add(token);
            return m("success", true, "options", m("client_mode", 0));
        });
        on("/v110/content_groups", AUTH, r -> m("cg_choices", contentGroups(r.user)));
        on("/v110/user/content_group", AUTH, r -> {
            String group = r.str("content_group");
            for (JsonElement e : store.data.getAsJsonArray("content_groups")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(group)) {
                    r.user.contentGroup = group;
                    return m("success", true, "content_group", group);
                }
            }
            throw coded(400, 400, "Unknown content group: " + group);
        });
        on("/v110/topic_categories", AUTH, r -> m("topic_categories", categories(r.user, false)));
        on("/v110/topic_categories/skip", AUTH, r -> {
            r.user.categoriesSkipped = true;
            return m("success", true);
        });
        on("/v110/topic_category/" + id + "/(follow|unfollow)", AUTH, r -> {
            int category = r.id(1);
            if (!knownCategory(category)) throw coded(404, 404, "This category does not exist.");
            if (r.m.group(2).equals("follow")) r.user.categories.add(category);
            else r.user.categories.remove(category);
            return m("success", true, "suggested", categories(r.user, true));
        });

        // profiles
        on("/v1/user/patch", AUTH, r -> {
            User u = r.user;
            String email = r.str("email");
            if (email != null && !email.trim().isEmpty()) {
                String error = emailError(email, u);
                if (error != null) throw coded(400, store.byEmail(email.trim()) != null ? 2 : 6, error);
                u.email = email.trim();
            }
            String username = r.str("username");
            if (username != null && !username.equalsIgnoreCase(u.username)) {
                String error = usernameError(username, u);
                if (error != null) throw coded(400, store.byUsername(username) != null ? 1 : 4, error);
                u.username = username;
            }
            String gender = r.str("gender");
            if (gender != null && !gender.matches("male|female|")) throw coded(400, 400, "gender must be male, female or empty");
            if (r.str("first_name") != null) u.firstName = r.str("first_name").trim();
            if (r.str("last_name") != null) u.lastName = r.str("last_name").trim();
            if (r.str("info") != null) u.info = r.str("info");
            if (gender != null) u.gender = gender;
            if (r.str("phone_number") != null) u.phone = r.str("phone_number").trim();
            if (r.str("website") != null) u.website = r.str("website").trim();
            if (r.bool("delete_birthdate")) u.birthdate = null;
            Integer year = r.integer("year"), month = r.integer("month"), day = r.integer("day");
            if (year != null && month != null && day != null) u.birthdate = String.format(Locale.ROOT, "%d-%d-%d", year, month, day);
            return profile(u, u);
        });
        on("/v1/user/profile_picture/upload", AUTH, r -> {
            Part small = r.file("small_picture"), big = r.file("profile_picture");
            if (small == null && big == null) throw refused(400, "No picture was sent.");
            r.user.smallPicture = keep(small != null ? small : big);
            r.user.profilePicture = big != null ? keep(big) : r.user.smallPicture;
            return m("success", true, "small_picture", url(r.user.smallPicture), "profile_picture", url(r.user.profilePicture));
        });
        on("/v1/user/profile_picture/remove", AUTH, r -> {
            r.user.smallPicture = r.user.profilePicture = null;
            return m("success", true);
        });
        on("/v110/user/" + id, AUTH, r -> profile(target(r, 1), r.user));
        on("/v1/user/" + id + "/(follow|unfollow)(?:/-?\\d+)?", AUTH, r -> {
            User t = target(r, 1);
            if (t.id == r.user.id) throw coded(400, 400, "You can't follow yourself.");
            if (r.m.group(2).equals("follow")) {
                if (store.blockedBetween(r.user, t)) throw refused(403, "You can't follow this user.");
                if (r.user.following.add(t.id)) store.notify(t.id, "follow", r.user.id, 0, 0);
            } else {
                r.user.following.remove(t.id);
            }
            return m("success", true, "followed", r.user.following.contains(t.id), "follower_count", followers(t));
        });
        on("/v110/user/" + id + "/(stalk|unstalk|block|unblock|report|suggest_decline)", AUTH, r -> {
            User t = target(r, 1);
            if (t.id == r.user.id) throw coded(400, 400, "Not possible on your own account.");
            switch (r.m.group(2)) {
                case "stalk":
                    if (store.blockedBetween(r.user, t)) throw refused(403, "You can't stalk this user.");
                    r.user.stalking.add(t.id);
                    return m("success", true, "stalked", true);
                case "unstalk":
                    r.user.stalking.remove(t.id);
                    return m("success", true, "stalked", false);
                case "report":
                    r.user.reported.add(t.id);
                    return block(r.user, t, true);
                case "block":
                    return block(r.user, t, true);
                case "unblock":
                    r.user.blocked.remove(t.id);
                    return block(r.user, t, false);
                default:
                    r.user.declined.add(t.id);
                    return m("success", true);
            }
        });
        on("/v110/user/" + id + "/followers", AUTH, r -> {
            User t = target(r, 1);
            List<User> list = new ArrayList<>();
            for (User u : store.users.values()) {
                if (store.active(u) && u.following.contains(t.id) && !store.blockedBetween(u, r.user)) list.add(u);
            }
            Collections.reverse(list);
            return users(r, list, m("total_count", list.size()));
        });
        on("/v110/user/" + id + "/followings/user", AUTH, r -> {
            User t = target(r, 1);
            List<User> list = new ArrayList<>();
            for (int f : t.following) {
                User u = store.users.get(f);
                if (store.active(u) && !store.blockedBetween(u, r.user)) list.add(u);
            }
            Collections.reverse(list);
            return users(r, list, m("total_count", list.size()));
        });
        on("/v110/users/suggested", AUTH, r -> {
            List<User> all = suggestions(r.user);
            Map<String, Object> paging = new LinkedHashMap<>();
            List<User> page = nextPage(r, all, paging, false);
            Object next = ((Map<?, ?>) paging.get("meta")).get("next");
            return m("posts", List.of(), "suggested", m("meta", m("next", next, "location", 1), "users", suggestedUsers(page, r.user)));
        });
        on("/v1/user/search", AUTH, r -> {
            String q = r.str("q") == null ? "" : r.str("q").trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
            List<User> list = new ArrayList<>();
            for (User u : store.users.values()) {
                String name = (u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT);
                if (!q.isEmpty() && store.active(u) && !store.blockedBetween(u, r.user)
                        && (u.username.toLowerCase(Locale.ROOT).contains(q) || name.contains(q))) list.add(u);
            }
            list.sort(Comparator.comparing((User u) -> !u.username.toLowerCase(Locale.ROOT).startsWith(q))
                    .thenComparing(Comparator.comparingInt((User u) -> followers(u)).reversed()));
            List<User> top = list.subList(0, Math.min(20, list.size()));
            return m("users", suggestedUsers(top, r.user), "meta", m("q", q, "count", list.size()));
        });
        on("/v110/user/fb_friends", AUTH, r -> {
            // Facebook's friend list cannot be read here, so every other account linked to Facebook counts as a friend
            List<User> friends = new ArrayList<>();
            for (User u : store.users.values()) {
                if (u != r.user && u.fbToken != null && store.active(u) && !store.blockedBetween(u, r.user)) friends.add(u);
            }
            boolean all = true;
            for (User u : friends) all &= r.user.following.contains(u.id);
            return users(r, friends, m("total_count", friends.size(), "all_followed", all && !friends.isEmpty()));
        });
        on("/v110/user/fb_friends/follow", AUTH, r -> {
            Set<Integer> ids = new LinkedHashSet<>();
            JsonElement include = r.json.get("include_ids");
            if (include != null && include.isJsonArray()) {
                for (JsonElement e : include.getAsJsonArray()) ids.add((int) e.getAsDouble());
            } else {
                for (User u : store.users.values()) {
                    if (u != r.user && u.fbToken != null) ids.add(u.id);
                }
            }
            boolean havePosts = false;
            for (int f : ids) {
                User u = store.users.get(f);
                if (!store.active(u) || u == r.user || store.blockedBetween(u, r.user)) continue;
                if (r.user.following.add(u.id)) store.notify(u.id, "follow", r.user.id, 0, 0);
                havePosts |= !postsBy(u, r.user).isEmpty();
            }
            return m("success", true, "followed_users_have_posts", havePosts);
        });
        on("/v110/fb_invite/init", AUTH, r -> m("success", true, "invited_count", 0));
        on("/v110/user/privacy/share/post", AUTH, r -> m("success", true, "privacy", r.user.sharePrivacy = privacy(r, "everyone", "me")));
        on("/v110/user/privacy/comment", AUTH, r -> m("success", true, "privacy", r.user.commentPrivacy = privacy(r, "everyone", "followings")));
        on("/v110/user/privacy/chat/private_message", AUTH, r ->
                m("success", true, "privacy", r.user.privateMessagePrivacy = privacy(r, "everyone", "followings")));
        on("/v110/user/privacy/chat/anonymous_message", AUTH, r -> {
            r.user.anonymousPrivacy = privacy(r, "open", "closed");
            r.user.anonymousDecided = true;
            return m("success", true, "privacy", r.user.anonymousPrivacy);
        });
        on("/v110/user/settings/shuffle_hidden", AUTH, r -> m("success", true, "shuffle_hidden", r.user.shuffleHidden = r.bool("shuffle_hidden")));
        on("/v110/partner_program/hybrid_login", AUTH, r -> {
            String code = store.randomHex(16);
            store.partnerCodes.put(code, r.user.id);
            return m("url", root + "/partner/" + code);
        });

        // posts
        on("/v1/post/upload", AUTH, r -> {
            Part video = r.file("video");
            if (video == null) throw refused(400, "No video was sent.");
            Part thumbnail = r.file("thumbnail");
            Store.Upload up = new Store.Upload();
            up.owner = r.user.id;
            up.video = keep(video);
            up.thumbnail = thumbnail == null ? null : keep(thumbnail);
            String filename = store.randomHex(12) + ".mp4";
            store.uploads.put(filename, up);
            return m("success", true, "filename", filename, "video", url(up.video), "thumbnail", url(up.thumbnail));
        });
        on("/v1/post/create", AUTH, r -> {
            Store.Upload up = store.uploads.get(r.str("filename"));
            if (up == null || up.owner != r.user.id || up.used) throw coded(400, 400, "Upload the video before posting it.");
            Topic t = null;
            Integer topicId = r.integer("topic_id");
            if (topicId != null && topicId > 0) t = topicOf(topicId);
            String title = r.str("topic_title", "post_title");
            if (t == null && (title == null || title.trim().isEmpty())) throw coded(400, 400, "A topic is required.");
            if (t == null) t = store.topicByTitle(title);
            if (t == null) {
                t = new Topic();
                t.id = store.nextTopic++;
                t.title = title.trim();
                t.created = Store.now();
                JsonElement cats = r.json.get("topic_categories");
                if (cats != null && cats.isJsonArray()) {
                    for (JsonElement c : cats.getAsJsonArray()) {
                        if (knownCategory(c.getAsInt())) t.categories.add(c.getAsInt());
                    }
                }
                store.topics.put(t.id, t);
            }
            Integer audio = r.integer("external_audio_id");
            if (audio != null) trackOf(audio);
            Post p = new Post();
            p.id = store.nextPost++;
            p.owner = r.user.id;
            p.topic = t.id;
            p.video = up.video;
            p.thumbnail = up.thumbnail;
            p.description = r.str("description") == null ? "" : r.str("description");
            p.videoInfo = r.str("video_info");
            p.anonymous = "1".equals(r.str("anonymous"));
            p.audio = audio;
            p.colorFilter = r.integer("color_filter");
            p.created = Store.now();
            p.mentions.addAll(readMentions(r, p.description));
            up.used = true;
            Store.Media video = store.media.get(up.video);
            store.media.put(up.video, new Store.Media(video.bytes, video.contentType, p.id));
            store.posts.put(p.id, p);
            for (int[] mention : p.mentions) store.notify(mention[2], "mention_post", r.user.id, p.id, 0);
            if (!p.anonymous) {
                for (User u : store.users.values()) {
                    if (u.stalking.contains(r.user.id)) store.notify(u.id, "new_post_of_stalked", r.user.id, p.id, 0);
                }
            }
            return m("success", true, "success_message", "Your video is posted.", "post", post(p, r.user), "share", shareTexts(p));
        });
        on("/v1/post/record", AUTH, r -> m("options", m("ask_topic_categories_on_topic_creation", categoriesOffered(),
                "max_duration", store.data.getAsJsonObject("welcome_settings").getAsJsonObject("record_options").get("max_duration").getAsInt())));
        on("/v110/feed", AUTH, r -> feed(r, sort(visiblePosts(r.user), "recent"), Map.of(), true));
        on("/v110/advanced_feed", AUTH, r -> {
            List<Post> list = new ArrayList<>();
            boolean followedPosts = false;
            for (Post p : visiblePosts(r.user)) {
                boolean followed = r.user.following.contains(p.owner) && !p.anonymous;
                followedPosts |= followed;
                if (followed || p.owner == r.user.id) list.add(p);
            }
            return feed(r, sort(list, "recent"), m("have_followed_users_posts", followedPosts,
                    "show_no_following_text", r.user.following.isEmpty()), true);
        });
        on("/v110/featured_feed", AUTH, r -> {
            List<Post> list = new ArrayList<>();
            for (Post p : visiblePosts(r.user)) {
                if (p.likes.size() >= store.dataInt("featured_min_likes")) list.add(p);
            }
            return feed(r, sort(list, "popular"), Map.of(), false);
        });
        on("/v2/feed", AUTH, r -> feed(r, sort(visiblePosts(r.user), "trending"), Map.of(), false));
        on("/v110/user/" + id + "/posts", AUTH, r -> feed(r, postsBy(target(r, 1), r.user), Map.of(), false));
        on("/v110/user/" + id + "/likes", AUTH, r -> {
            User t = target(r, 1);
            List<Post> list = new ArrayList<>();
            for (Post p : visiblePosts(r.user)) {
                if (p.likes.containsKey(t.id)) list.add(p);
            }
            list.sort(Comparator.comparingLong((Post p) -> p.likes.get(t.id)).reversed());
            return feed(r, list, Map.of(), false);
        });
        on("/v110/topic/" + id + "/posts/(popular|trending|recent)", AUTH, r ->
                feed(r, sort(store.postsOfTopic(topicOf(r.id(1))).stream().filter(p -> visible(p, r.user))
                        .collect(java.util.stream.Collectors.toList()), r.m.group(2)), Map.of(), false));
        on("/v110/audio/" + id + "/posts/(popular|trending|recent)", AUTH, r -> {
            trackOf(r.id(1));
            return feed(r, sort(byAudio(r.user, r.id(1)), r.m.group(2)), Map.of(), false);
        });
        on("/v110/post", AUTH, r -> {
            Integer p = r.integer("p");
            if (p == null) throw coded(400, 400, "p is required.");
            return m("post", post(postOf(r, p), r.user));
        });
        on("/v1/post/" + id + "/(like|unlike)", AUTH, r -> {
            Post p = postOf(r, r.id(1));
            if (r.m.group(2).equals("like")) {
                if (p.likes.putIfAbsent(r.user.id, Store.now()) == null) store.notify(p.owner, "like", r.user.id, p.id, 0);
            } else {
                p.likes.remove(r.user.id);
            }
            return m("success", true, "liked", p.likes.containsKey(r.user.id), "like_count", p.likes.size());
        });
        on("/v110/post/" + id + "/likers", AUTH, r -> {
            Post p = postOf(r, r.id(1));
            List<User> list = new ArrayList<>();
            for (int u : p.likes.keySet()) {
                User liker = store.users.get(u);
                if (store.active(liker) && !store.blockedBetween(liker, r.user)) list.add(liker);
            }
            Collections.reverse(list);
            return users(r, list, m("total_count", list.size()));
        });
        on("/v110/post/" + id + "/comments", AUTH, r -> {
            Post p = postOf(r, r.id(1));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Comment c : store.comments.values()) {
                User o = store.users.get(c.owner);
                if (c.post == p.id && !c.deleted && !c.reportedBy.contains(r.user.id) && store.active(o) && !store.blockedBetween(o, r.user)) {
                    list.add(comment(c, r.user));
                }
            }
            Collections.reverse(list); // newest first
            return m("comments", list);
        });
        on("/v1/post/" + id + "/comment/create", AUTH, r -> {
            Post p = postOf(r, r.id(1));
            String refusal = commentRefusal(p, r.user);
            if (refusal != null) throw refused(403, refusal);
            String content = r.str("content");
            if (content == null || content.trim().isEmpty()) throw coded(400, 400, "A comment can't be empty.");
            Comment c = new Comment();
            c.id = store.nextComment++;
            c.post = p.id;
            c.owner = r.user.id;
            c.content = content;
            c.created = Store.now();
            c.mentions.addAll(readMentions(r, content));
            store.comments.put(c.id, c);
            store.notify(p.owner, "comment", r.user.id, p.id, c.id);
            for (int[] mention : c.mentions) {
                if (mention[2] != p.owner) store.notify(mention[2], "mention_comment", r.user.id, p.id, c.id);
            }
            return m("success", true, "comment", comment(c, r.user));
        });
        on("/v1/post/" + id + "/delete", AUTH, r -> {
            Post p = postOf(r, r.id(1));
            if (p.owner != r.user.id) throw refused(403, "You can only delete your own posts.");
            p.deleted = true;
            return m("success", true);
        });
        on("/v1/post/" + id + "/spam", AUTH, r -> {
            postOf(r, r.id(1)).reportedBy.add(r.user.id);
            return m("success", true);
        });
        on("/v1/comment/" + id + "/(delete|spam)", AUTH, r -> {
            Comment c = store.comments.get(r.id(1));
            if (c == null || c.deleted) throw refused(404, "This comment no longer exists.");
            Post p = store.posts.get(c.post);
            if (r.m.group(2).equals("spam")) {
                c.reportedBy.add(r.user.id);
            } else if (c.owner == r.user.id || p.owner == r.user.id) {
                c.deleted = true;
            } else {
                throw refused(403, "You can only delete your own comments or comments on your posts.");
            }
            return m("success", true);
        });
        on("/v110/share/post/" + id, AUTH, r -> {
            Post p = postOf(r, r.id(1));
            String refusal = shareRefusal(p, r.user);
            if (refusal != null) throw refused(403, refusal);
            p.shares++;
            return m("success", true, "data", shareTexts(p), "share_count", p.shares);
        });
        on("/v1/video/fail/upload", OPTIONAL, r -> {
            Part video = r.file("video");
            store.failedVideos.add(m("user", r.user == null ? null : r.user.id, "tag", r.str("tag"), "error_log", r.str("error_log"),
                    "video", video == null ? null : keep(video)));
            return m("success", true, "id", store.failedVideos.size());
        });
        on("/v110/post/" + id + "/send_gift", AUTH, r -> {
            Post p = postOf(r, r.id(1));
            JsonObject gift = r.integer("gift_id") == null ? null : store.gift(r.integer("gift_id"));
            int count = r.integer("count") == null ? 1 : r.integer("count");
            int cost = gift == null ? 0 : gift.get("cost").getAsInt() * count;
            String problem = gift == null || count < 1 ? "Unknown gift." : p.owner == r.user.id ? "You can't send a gift to your own post."
                    : r.user.coins < cost ? "You don't have enough coins for this gift." : null;
            if (problem != null) return m("success", false, "errors", List.of(m("error_message", problem)), "coin_data", m("coins", r.user.coins));
            r.user.coins -= cost;
            store.users.get(p.owner).giftPoints += cost;
            Store.GiftNote n = store.giftNote(p.owner, "gift_sent", r.user.id);
            n.post = p.id;
            n.gift = gift.get("id").getAsInt();
            n.count = count;
            n.guid = store.randomHex(8);
            return m("success", true, "success_message_info", "You sent " + count + " " + gift.get("name").getAsString() + ".",
                    "coin_data", m("coins", r.user.coins), "guid", n.guid);
        });
        on("/v110/gift_notifications", AUTH, r -> {
            List<Store.GiftNote> mine = new ArrayList<>();
            for (Store.GiftNote n : store.giftNotes) {
                if (n.to == r.user.id) mine.add(0, n);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.GiftNote n : nextPage(r, mine, out, false)) {
                list.add(giftNote(n, r.user));
                n.seen = true;
            }
            out.put("gift_notifications", list);
            return out;
        });
        on("/v110/post/" + id + "/send_gift_snap_video", AUTH, r -> {
            for (Store.GiftNote n : store.giftNotes) {
                if (n.type.equals("gift_sent") && n.to == r.user.id && n.post == r.id(1) && n.guid.equals(r.str("guid"))) return thankForGift(r, n);
            }
            throw refused(404, "There is no gift " + r.str("guid") + " on this post to thank for.");
        });
        on("/v110/gift_notification/" + id + "/(send_snap_video|snap_video_opened)", AUTH, r -> {
            Store.GiftNote n = store.giftNote(r.id(1));
            boolean thanks = r.m.group(2).equals("send_snap_video");
            if (n == null || n.to != r.user.id || !n.type.equals(thanks ? "gift_sent" : "snap_video")) {
                throw refused(404, "This gift notification does not exist.");
            }
            if (thanks) return thankForGift(r, n);
            n.opened = true;
            return m("success", true);
        });

        // topics and sounds
        on("/v110/topics/popular", AUTH, r -> {
            List<Topic> list = new ArrayList<>();
            Map<Integer, Double> score = new HashMap<>();
            for (Topic t : store.topics.values()) {
                double s = 0;
                for (Post p : store.postsOfTopic(t)) {
                    if (visible(p, r.user)) s += 1 + popularity(p, store) / Math.pow(age(p.created) / 3600.0 + 2, 0.5);
                }
                if (s > 0) {
                    list.add(t);
                    score.put(t.id, s);
                }
            }
            list.sort(Comparator.comparingDouble((Topic t) -> score.get(t.id)).reversed());
            Map<String, Object> out = new LinkedHashMap<>();
            List<Map<String, Object>> topics = new ArrayList<>();
            for (Topic t : nextPage(r, list, out, false)) topics.add(topic(t));
            out.put("topics", topics);
            return out;
        });
        on("/v1/topic/search", AUTH, r -> {
            String q = r.str("q") == null ? "" : r.str("q").trim().toLowerCase(Locale.ROOT);
            List<Topic> list = new ArrayList<>();
            for (Topic t : store.topics.values()) {
                if (!q.isEmpty() && t.title.toLowerCase(Locale.ROOT).contains(q)) list.add(t);
            }
            list.sort(Comparator.comparing((Topic t) -> !t.title.equalsIgnoreCase(q))
                    .thenComparing(Comparator.comparingInt((Topic t) -> store.postsOfTopic(t).size()).reversed()));
            List<Map<String, Object>> topics = new ArrayList<>();
            for (Topic t : list.subList(0, Math.min(20, list.size()))) topics.add(topic(t));
            return m("topics", topics, "meta", m("q", q, "count", list.size()));
        });
        on("/v110/topic/existence", AUTH, r -> {
            String title = r.str("title");
            Topic t = title == null ? null : store.topicByTitle(title);
            return m("exists", t != null, "topic", topic(t));
        });
        on("/v110/topic/" + id, AUTH, r -> {
            Topic t = topicOf(r.id(1));
            return m("topic", topic(t), "landing_tab_enum", landingTab(store.postsOfTopic(t)));
        });
        on("/v110/audio/lists", AUTH, r -> {
            Integer topicId = r.integer("topic_id");
            List<JsonObject> lists = new ArrayList<>();
            for (JsonElement e : store.data.getAsJsonArray("sound_lists")) lists.add(e.getAsJsonObject());
            if (topicId != null) {
                lists.sort(Comparator.comparingInt((JsonObject l) -> tracksUsed(l.getAsJsonArray("tracks"), topicId)).reversed());
            }
            Map<String, Object> out = new LinkedHashMap<>();
            List<Map<String, Object>> page = new ArrayList<>();
            for (JsonObject l : nextPage(r, lists, out, false)) {
                int listId = l.get("id").getAsInt();
                page.add(m("id", listId, "name", l.get("name").getAsString(), "descripiton", l.get("descripiton").getAsString(),
                        "photo", generated("cover/list", listId, ".png")));
            }
            out.put("lists", page);
            return out;
        });
        on("/v110/audio/list/" + id + "/tracks", AUTH, r -> {
            for (JsonElement e : store.data.getAsJsonArray("sound_lists")) {
                if (e.getAsJsonObject().get("id").getAsInt() != r.id(1)) continue;
                List<Map<String, Object>> tracks = new ArrayList<>();
                for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tracks")) tracks.add(track(store.track(t.getAsInt())));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("audio_tracks", nextPage(r, tracks, out, false));
                return out;
            }
            throw coded(404, 404, "This sound list does not exist.");
        });
        on("/v110/audio/tracks", AUTH, r -> {
            String q = r.str("q") == null ? "" : r.str("q").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : store.data.getAsJsonArray("sound_tracks")) {
                JsonObject t = e.getAsJsonObject();
                String text = (t.get("name").getAsString() + " " + t.get("description").getAsString()).toLowerCase(Locale.ROOT);
                if (text.contains(q)) found.add(t);
            }
            found.sort(Comparator.comparingInt((JsonObject t) -> byAudio(r.user, t.get("id").getAsInt()).size()).reversed());
            List<Map<String, Object>> tracks = new ArrayList<>();
            for (JsonObject t : found) tracks.add(track(t));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("audio_tracks", nextPage(r, tracks, out, false));
            return out;
        });
        on("/v110/audio/" + id, AUTH, r -> {
            JsonObject t = trackOf(r.id(1));
            List<Post> posts = byAudio(r.user, r.id(1));
            return m("audio", track(t), "landing_tab_enum", landingTab(posts), "post_count", posts.size());
        });

        // notifications
        on("/v110/notifications", AUTH, r -> {
            Map<String, Object> out = new LinkedHashMap<>();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Note n : flatPage(r, notesFor(r.user), out, Map.of())) {
                list.add(note(n, r.user));
                n.seen = true;
            }
            out.put("notifications", list);
            return out;
        });

        // conversations
        on("/v110/conversation/inbox", AUTH, r -> {
            List<Conversation> list = new ArrayList<>();
            for (Conversation c : store.conversations.values()) {
                if ((c.a == r.user.id || c.b == r.user.id) && !packetsFor(c, r.user).isEmpty()) list.add(c);
            }
            list.sort(Comparator.comparingLong((Conversation c) -> c.packets.get(c.packets.size() - 1).id).reversed());
            Map<String, Object> out = new LinkedHashMap<>();
            List<Map<String, Object>> statuses = new ArrayList<>();
            for (Conversation c : nextPage(r, list, out, true)) {
                Packet last = c.packets.get(c.packets.size() - 1);
                statuses.add(m("id", String.valueOf(c.id), "conversation", conversation(c, r.user),
                        "last_packet_seen", last.sender == r.user.id || c.seenUpTo.getOrDefault(r.user.id, 0L) >= last.id,
                        "last_packet", packet(last, r.user)));
            }
            out.put("conversation_statuses", statuses);
            return out;
        });
        on("/v110/user/" + id + "/conversation", AUTH, r -> {
            User t = target(r, 1);
            if (t.id == r.user.id) throw coded(400, 400, "You can't message yourself.");
            Conversation c = null;
            if ("1".equals(r.str("through"))) {
                for (Conversation x : store.conversations.values()) {
                    if (x.anonymous && x.a == r.user.id && x.b == t.id) c = x;
                }
                if (c == null) c = newConversation(r.user, t, true);
            } else {
                c = privateConversation(r.user, t, true);
            }
            boolean fresh = c.anonymous && c.a == r.user.id && c.packets.isEmpty();
            return m("conversation", conversation(c, r.user),
                    "misc_data", fresh ? m("info_text", store.text("new_anonymous_conversation_info")) : null);
        });
        on("/v110/conversation/" + id, AUTH, r -> m("conversation", conversation(conversationOf(r, r.id(1)), r.user)));
        on("/v110/conversation/" + id + "/packets", AUTH, r -> {
            Conversation c = conversationOf(r, r.id(1));
            List<Packet> all = packetsFor(c, r.user);
            int size = store.dataInt("page_size");
            Integer after = cursor(r, "after_id"), before = cursor(r, "before_id");
            long last = all.isEmpty() ? 0 : all.get(all.size() - 1).id;
            boolean erase = after != null && after > last;
            List<Packet> page = new ArrayList<>();
            if (after != null && !erase) {
                for (Packet p : all) {
                    if (p.id > after) page.add(p);
                }
            } else {
                List<Packet> older = new ArrayList<>();
                for (Packet p : all) {
                    if (before == null || p.id < before) older.add(p);
                }
                page.addAll(older.subList(Math.max(0, older.size() - size), older.size()));
            }
            boolean olderExist = !page.isEmpty() && !all.isEmpty() && all.get(0).id < page.get(0).id;
            List<Map<String, Object>> packets = new ArrayList<>();
            for (Packet p : page) packets.add(packet(p, r.user));
            if (last > 0) c.seenUpTo.put(r.user.id, Math.max(c.seenUpTo.getOrDefault(r.user.id, 0L), last));
            long nextAfter = after != null && !erase ? Math.max(after, last) : last;
            return m("packets", packets, "meta", m("next", m("after_id", nextAfter),
                    "previous", olderExist && (after == null || erase) ? m("before_id", page.get(0).id) : null,
                    "delay", store.dataInt("chat_poll_delay"), "erase_existing_messages", erase));
        });
        on("/v110/conversation/" + id + "/(\\d+)/open_snap", AUTH, r -> {
            Conversation c = conversationOf(r, r.id(1));
            for (Packet p : c.packets) {
                if (p.id != Long.parseLong(r.m.group(2))) continue;
                if (!p.type.startsWith("snap_")) throw refused(400, "This message is not a snap.");
                if (p.sender == r.user.id) throw refused(403, "You can't open your own snap.");
                if (p.opened) throw refused(410, "This snap was already opened.");
                p.opened = true;
                return m("success", true, "packet", packet(p, r.user));
            }
            throw refused(404, "This snap does not exist.");
        });
        on("/v110/conversation/" + id + "/(block|unblock|report|approve|delete)", AUTH, r -> {
            Conversation c = conversationOf(r, r.id(1));
            User o = other(c, r.user);
            boolean knowsOther = !c.anonymous || c.a == r.user.id;
            switch (r.m.group(2)) {
                case "approve":
                    if (r.user.id != c.b) throw refused(403, "Only the receiver can accept this conversation.");
                    c.approved = true;
                    break;
                case "delete":
                    c.deletedUpTo.put(r.user.id, c.packets.isEmpty() ? 0 : c.packets.get(c.packets.size() - 1).id);
                    return m("success", true);
                case "unblock":
                    c.blockedBy.remove(r.user.id);
                    if (knowsOther) r.user.blocked.remove(o.id);
                    break;
                case "report":
                    c.reportedBy.add(r.user.id);
                    // reporting also blocks
                default:
                    c.blockedBy.add(r.user.id);
                    if (knowsOther) block(r.user, o, true);
            }
            return m("success", true, "messaging_permission", permission(r.user, o, c));
        });
        on("/v110/conversation/" + id + "/send_message", AUTH, r -> {
            String text = r.str("text");
            if (text == null || text.trim().isEmpty()) throw refused(400, "A message can't be empty.");
            return addPacket(r, conversationOf(r, r.id(1)), "text_message", text, null);
        });
        on("/v110/conversation/" + id + "/(send_picture|send_snap_picture|send_snap_video)", AUTH, r -> {
            Conversation c = conversationOf(r, r.id(1));
            boolean video = r.m.group(2).equals("send_snap_video");
            Part part = video ? r.file("video") : r.file("picture");
            if (part == null) throw refused(400, video ? "No video was sent." : "No picture was sent.");
            String type = video ? "snap_video_message" : r.m.group(2).equals("send_snap_picture") ? "snap_picture_message" : "picture_message";
            String refusal = messagingRefusal(r.user, other(c, r.user), c);
            if (refusal != null) throw refused(403, refusal);
            return addPacket(r, c, type, null, keep(part));
        });

        // shuffle, boost and in-app purchases
        on("/v110/boost/swipeable_area", AUTH, r -> {
            long now = Store.now();
            List<User> boosted = new ArrayList<>(), rest = new ArrayList<>();
            for (User u : store.users.values()) {
                if (u == r.user || !store.active(u) || u.shuffleHidden || !"open".equals(u.anonymousPrivacy)
                        || store.blockedBetween(u, r.user)) continue;
                (u.boostUntil > now ? boosted : rest).add(u);
            }
            boosted.sort(Comparator.comparingLong((User u) -> u.boostUntil).reversed());
            rest.sort(Comparator.comparingLong((User u) -> u.lastActive).reversed());
            if (!rest.isEmpty()) Collections.rotate(rest, -(r.user.shuffleTurn++ % rest.size())); // each load shows others first
            List<Map<String, Object>> shown = new ArrayList<>();
            for (User u : boosted) shown.add(owner(u, r.user));
            for (User u : rest) shown.add(owner(u, r.user));
            return m("title", store.text("shuffle_title"),
                    "description", String.format(Locale.ROOT, store.text("shuffle_description"), boosted.size() + rest.size()),
                    "info_text_title", store.text("shuffle_info_text_title"), "users", shown.subList(0, Math.min(20, shown.size())),
                    "boost_button", m("text", store.text("boost_button_text"), "icon", generated("icon", "boost", ".png")),
                    "refresh_button", m("icon", generated("icon", "refresh", ".png")), "boost_status", boostStatus(r.user));
        });
        on("/v110/boost/purchase_data", AUTH, r -> {
            return m("boost_status", boostStatus(r.user), "informative_title", store.text("boost_informative_title"),
                    "informative_text", store.text("boost_informative_text"),
                    "profile_picture", url(r.user.profilePicture != null ? r.user.profilePicture : r.user.smallPicture),
                    "purchase_button_text", store.text("boost_purchase_button_text"), "shuffle_started_text", store.text("boost_started_text"),
                    "remaining_time_text", store.text("boost_remaining_time_text")); // the app puts the countdown after it
        });
        on("/v110/inapp_purchase/android/products", AUTH, r -> {
            Integer type = r.integer("product_type");
            List<Map<String, Object>> products = new ArrayList<>();
            for (JsonElement e : store.data.getAsJsonArray("iap_products")) {
                JsonObject p = e.getAsJsonObject();
                if (type != null && p.get("product_type").getAsInt() != type) continue;
                products.add(m("product_sku", p.get("product_sku").getAsString(), "product_id", p.get("product_id").getAsInt(),
                        "product_value", p.get("product_value").getAsString(), "is_active", p.get("is_active").getAsBoolean()));
            }
            return m("products", products);
        });
        on("/v110/inapp_purchase/android/(validate|consume)", AUTH, r -> {
            boolean consume = r.m.group(1).equals("consume");
            JsonObject product = r.integer("product_id") == null ? null : store.product(r.integer("product_id"));
            JsonObject purchase;
            try {
                purchase = JsonParser.parseString(r.str("token")).getAsJsonObject();
            } catch (Exception e) {
                purchase = null;
            }
            String key = purchase == null ? null : purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString()
                    : purchase.has("orderId") ? purchase.get("orderId").getAsString() : null;
            String problem = product == null ? "Unknown product." : key == null ? "The purchase data can't be read."
                    : !product.get("product_sku").getAsString().equals(purchase.has("productId") ? purchase.get("productId").getAsString() : null)
                    ? "The purchase is for another product."
                    : purchase.has("purchaseState") && purchase.get("purchaseState").getAsInt() != 0 ? "The purchase is not complete."
                    : r.str("developer_payload") == null || r.str("developer_payload").isEmpty() ? "The purchase has no signature." : null;
            Store.Purchase p = key == null ? null : store.purchases.get(key);
            if (problem == null && p != null && p.user != r.user.id) problem = "This purchase belongs to another account.";
            if (!consume) {
                if (problem != null) throw refused(400, problem);
                if (p == null) {
                    p = new Store.Purchase();
                    p.user = r.user.id;
                    p.product = product.get("product_id").getAsInt();
                    store.purchases.put(key, p);
                }
                return m("success", true, "product_id", p.product, "consumed", p.consumed);
            }
            if (problem == null && p == null) problem = "The purchase was not validated.";
            if (problem == null && p.consumed) problem = "This purchase was already used.";
            if (problem != null) return m("success", false, "errors", List.of(m("error_message", problem)), "boost_status", boostStatus(r.user));
            p.consumed = true;
            if (product.has("coins")) {
                r.user.coins += product.get("coins").getAsInt();
                return m("success", true, "coin_data", m("coins", r.user.coins));
            }
            r.user.boostUntil = Math.max(Store.now(), r.user.boostUntil) + product.get("boost_seconds").getAsLong() * 1000;
            return m("success", true, "boost_status", boostStatus(r.user));
        });

        // cash-out (gift points)
        on("/v110/cashout/data", AUTH, r -> {
            Map<String, Object> points = giftPoints(r.user, false);
            boolean invalid = r.user.papara != null && !validWallet(r.user.papara);
            List<Map<String, Object>> options = new ArrayList<>();
            for (JsonElement e : store.data.getAsJsonArray("cashout_options")) {
                JsonObject o = e.getAsJsonObject();
                options.add(m("gift_points", o.get("cost").getAsString(), "cost", o.get("cost").getAsInt(), "id", o.get("id").getAsInt(),
                        "cash", o.get("cash").getAsString()));
            }
            return m("cashout_screen", m("notes", m("title", store.text("cashout_notes_title"), "body", store.text("cashout_notes_body")),
                            "papara_invalid_wallet_id_alert", invalid ? store.text("cashout_invalid_wallet_alert") : null,
                            "cashout_button_text", store.text("cashout_button_text"), "active_gift_points", points, "total_gift_points", giftPoints(r.user, true)),
                    "cashout_papara_screen", m("wallet", m("title", store.text("papara_wallet_title"), "wallet_id_invalid", invalid,
                                    "wallet_id_invalid_text", store.text("papara_wallet_invalid_text"),
                                    "wallet_id", r.user.papara == null ? "" : r.user.papara, "wallet_id_editable", true,
                                    "placeholder", store.text("papara_wallet_placeholder")),
                            "dowload_app_button_text", store.text("papara_download_app_button_text"),
                            "not_registered_text", store.text("papara_not_registered_text"),
                            "description", store.text("papara_description"), "footer_text", store.text("papara_footer_text")),
                    "cashout_options_screen", m("withdraw_options", options, "gift_points_text", store.text("cashout_gift_points_text"),
                            "not_enough_gift_points_text", store.text("cashout_not_enough_gift_points_text"),
                            "withdraw_cash_text", store.text("cashout_withdraw_cash_text"), "active_gift_points", points));
        });
        on("/v110/cashout/papara/withdraw", AUTH, r -> {
            Integer option = r.integer("option_id");
            JsonObject chosen = null;
            for (JsonElement e : store.data.getAsJsonArray("cashout_options")) {
                if (option != null && e.getAsJsonObject().get("id").getAsInt() == option) chosen = e.getAsJsonObject();
            }
            String problem = chosen == null ? "Unknown amount." : !validWallet(r.user.papara) ? store.text("papara_wallet_invalid_text")
                    : r.user.giftPoints - r.user.cashedOutPoints < chosen.get("cost").getAsInt() ? store.text("cashout_not_enough_gift_points_text") : null;
            if (problem != null) return m("success", false, "errors", List.of(m("error_message", problem)), "active_gift_points", giftPoints(r.user, false));
            r.user.cashedOutPoints += chosen.get("cost").getAsInt();
            return m("success", true, "success_message", chosen.get("cash").getAsString() + " is on its way.", "active_gift_points", giftPoints(r.user, false));
        });
        on("/v110/cashout/papara/wallet", AUTH, r -> {
            String wallet = r.str("wallet_id") == null ? "" : r.str("wallet_id").trim();
            if (!validWallet(wallet)) return m("success", false, "errors", List.of(m("error_message", store.text("papara_wallet_invalid_text"))));
            r.user.papara = wallet;
            return m("success", true);
        });

        // app links
        on("/v110/deeplink/generic", AUTH, r -> {
            String uri = r.str("uri") == null ? "" : r.str("uri");
            String prefix = store.data.get("app_link").getAsString();
            if (uri.startsWith(prefix)) uri = uri.substring(prefix.length());
            String query = uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : "";
            List<String> segments = new ArrayList<>();
            for (String s : uri.replaceAll("\\?.*", "").split("/")) {
                if (!s.isEmpty()) segments.add(URLDecoder.decode(s, "UTF-8"));
            }
            if (segments.size() > 1 && segments.get(0).equals("headline")) {
                Topic t = store.topicByTitle(segments.get(1).replaceAll("[-_+]", " "));
                if (t == null) throw coded(404, 404, "This topic does not exist.");
                String sort = segments.size() > 2 ? segments.get(2) : "popular";
                return m("data", m("fallback_url", prefix + "headline/" + t.id + "/" + sort));
            }
            if (!segments.isEmpty() && (segments.get(0).equals("u") || segments.get(0).equals("user")) && segments.size() > 1) {
                segments.remove(0);
            }
            User u = segments.isEmpty() ? null : store.byUsername(segments.get(0).replaceFirst("^@", ""));
            if (!store.active(u)) throw coded(404, 404, "This link does not lead anywhere.");
            boolean first = query.matches("(.*&)?o=1(&.*)?") || segments.contains("first");
            return m("data", m("user_applink", m("user", profile(u, r.user), "open_first_post", first,
                    "tab", segments.contains("likes") ? "likes" : "posts")));
        });
    }
}
