// Stand-in for the app's API server (the backend behind RequestManager.ServerBaseURL): the
// in-memory store of ApiServer. Accounts, tokens, posts, topics, comments, notifications,
// conversations and uploaded media live here for the life of the process.
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class Store {

    static class User {
        int id;
        String username, email, passwordHash, firstName = "", lastName = "", info = "", gender = "", website = "",
                phone = "", birthdate, fbToken, contentGroup, papara;
        String smallPicture, profilePicture; // media keys
        String sharePrivacy = "everyone", commentPrivacy = "everyone", privateMessagePrivacy = "everyone",
                anonymousPrivacy = "open";
        boolean anonymousDecided, shuffleHidden, categoriesSkipped, closed, closedForGood;
        long created, lastActive, boostUntil;
        int shuffleTurn;
        final Set<Integer> following = new LinkedHashSet<>(), stalking = new HashSet<>(), blocked = new HashSet<>(),
                reported = new HashSet<>(), declined = new HashSet<>(), categories = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        int coins, giftPoints, cashedOutPoints; // coins bought, points from gifts received, points paid out
    }

    static class Topic {
        int id;
        String title;
        long created;
        final Set<Integer> categories = new LinkedHashSet<>();
    }

    static class Post {
        int id, owner, topic, views, shares;
        Integer audio, colorFilter;
        String video, thumbnail, description, videoInfo;
        boolean anonymous, deleted;
        long created;
        final List<int[]> mentions = new ArrayList<>(); // {offset, length, userId}
        final Map<Integer, Long> likes = new LinkedHashMap<>(); // userId -> time
        final Set<Integer> reportedBy = new HashSet<>();
    }

    static class Comment {
        int id, post, owner;
        String content;
        long created;
        boolean deleted;
        final List<int[]> mentions = new ArrayList<>();
        final Set<Integer> reportedBy = new HashSet<>();
    }

    static class Note {
        int id, to, from, post, comment;
        String type;
        long created;
        boolean seen;
    }

    static class Conversation {
        int id, a, b; // a started it; when anonymous, a is hidden from b
        boolean anonymous, approved;
        long created;
        final Set<Integer> blockedBy = new HashSet<>(), reportedBy = new HashSet<>();
        final Map<Integer, Long> deletedUpTo = new HashMap<>(), seenUpTo = new HashMap<>();
        final List<Packet> packets = new ArrayList<>();
    }

    static class Packet {
        long id, created;
        int sender;
        String type, text, media;
        boolean opened;
    }

    static class Media {
        final byte[] bytes;
        final String contentType;
        final Integer videoOfPost;

        Media(byte[] bytes, String contentType, Integer videoOfPost) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.videoOfPost = videoOfPost;
        }
    }

    static class Upload {
        int owner;
        String video, thumbnail;
        boolean used;
    }

    static class Purchase {
        int user, product;
        boolean consumed;
    }

    /** A gift sent on a post ("gift_sent", to the post owner) or a thank-you video for one ("snap_video", to the giver). */
    static class GiftNote {
        long id, about; // about: the gift_sent note that a snap_video thanks for
        int to, from, post, gift, count;
        String type, guid, video;
        long created;
        boolean seen, snapVideoSent, opened;
    }

    final JsonObject data;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();
    final Map<String, Integer> partnerCodes = new HashMap<>();
    final Set<String> grants = new HashSet<>();
    final List<Map<String, Object>> failedVideos = new ArrayList<>();
    final Map<String, Integer> forgotRequests = new HashMap<>();
    final List<GiftNote> giftNotes = new ArrayList<>();
    int nextUser = 1, nextTopic = 1, nextPost = 1, nextComment = 1, nextNote = 1, nextConversation = 1, nextMedia = 1;
    long nextPacket = 1;
    private final SecureRandom random = new SecureRandom();

    Store() {
        InputStream in = ApiServer.class.getResourceAsStream("data.json");
        if (in == null) {
            throw new IllegalStateException("apiserver/data.json is not on the class path");
        }
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    int dataInt(String key) {
        return data.get(key).getAsInt();
    }

    String text(String key) {
        JsonElement e = data.getAsJsonObject("texts").get(key);
        return e == null ? null : e.getAsString();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(salt).append('$');
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(User u, String password) {
        u.passwordHash = hash(randomHex(8), password);
    }

    static boolean checkPassword(User u, String password) {
        if (u.passwordHash == null || password == null) return false;
        String salt = u.passwordHash.substring(0, u.passwordHash.indexOf('$'));
        return hash(salt, password).equals(u.passwordHash);
    }

    String issueToken(User u) {
        String token = randomHex(20);
        tokens.put(token, u.id);
        u.lastActive = now();
        return token;
    }

    void dropTokens(User u) {
        tokens.values().removeIf(id -> id == u.id);
    }

    User newUser(String username, String email) {
        User u = new User();
        u.id = nextUser++;
        u.username = username;
        u.email = email;
        u.created = u.lastActive = now();
        users.put(u.id, u);
        Note n = new Note(); // the prompt to record a first video, shown until the user posts
        n.id = nextNote++;
        n.to = u.id;
        n.type = "record_first_video";
        n.created = now();
        notes.add(n);
        return u;
    }

    User byLogin(String login) {
        if (login == null) return null;
        for (User u : users.values()) {
            if (!u.closedForGood && (login.equalsIgnoreCase(u.username) || login.equalsIgnoreCase(u.email))) return u;
        }
        return null;
    }

    User byUsername(String username) {
        for (User u : users.values()) {
            if (u.username != null && u.username.equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && !u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    User byFacebook(String fbToken) {
        for (User u : users.values()) {
            if (fbToken != null && fbToken.equals(u.fbToken) && !u.closedForGood) return u;
        }
        return null;
    }

    boolean active(User u) {
        return u != null && !u.closed;
    }

    /** Either one has blocked the other. */
    boolean blockedBetween(User a, User b) {
        return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id));
    }

    Topic topicByTitle(String title) {
        for (Topic t : topics.values()) {
            if (t.title.equalsIgnoreCase(title.trim())) return t;
        }
        return null;
    }

    List<Post> postsOfTopic(Topic t) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) {
            if (!p.deleted && p.topic == t.id && active(users.get(p.owner))) out.add(p);
        }
        return out;
    }

    int visibleComments(Post p) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.post == p.id && !c.deleted) n++;
        }
        return n;
    }

    String putMedia(byte[] bytes, String contentType, String ext) {
        String key = (nextMedia++) + "-" + randomHex(4) + ext;
        media.put(key, new Media(bytes, contentType, null));
        return key;
    }

    void notify(int to, String type, int from, int post, int comment) {
        User target = users.get(to), actor = users.get(from);
        if (to == from || target == null || blockedBetween(target, actor)) return;
        Note n = new Note();
        n.id = nextNote++;
        n.to = to;
        n.type = type;
        n.from = from;
        n.post = post;
        n.comment = comment;
        n.created = now();
        notes.add(n);
    }

    JsonObject track(int id) {
        for (JsonElement e : data.getAsJsonArray("sound_tracks")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    GiftNote giftNote(int to, String type, int from) {
        GiftNote n = new GiftNote();
        n.id = giftNotes.size() + 1;
        n.to = to;
        n.type = type;
        n.from = from;
        n.created = now();
        giftNotes.add(n);
        return n;
    }

    GiftNote giftNote(long id) {
        return id < 1 || id > giftNotes.size() ? null : giftNotes.get((int) id - 1);
    }

    JsonObject gift(int giftId) {
        for (JsonElement e : data.getAsJsonArray("gifts")) {
            if (e.getAsJsonObject().get("id").getAsInt() == giftId) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject product(int productId) {
        for (JsonElement e : data.getAsJsonArray("iap_products")) {
            if (e.getAsJsonObject().get("product_id").getAsInt() == productId) return e.getAsJsonObject();
        }
        return null;
    }

    /** A square PNG of one colour, made from a seed; used for covers and icons that have no upload. */
    static byte[] png(int seed, int size) {
        int rgb = 0x404040 | (seed * 0x9E3779B1 & 0xBFBFBF);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        header[2] = (byte) (size >> 8);
        header[3] = (byte) size;
        header[6] = (byte) (size >> 8);
        header[7] = (byte) size;
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, body.length, true);
        out.writeBytes(t);
        out.writeBytes(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        writeInt(out, (int) crc.getValue(), true);
    }

    private static void writeInt(ByteArrayOutputStream out, int v, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            out.write(bigEndian ? v >>> (24 - 8 * i) & 0xFF : v >>> (8 * i) & 0xFF);
        }
    }

    /** A mono 8 kHz WAV tone as long as the track; its pitch follows the track id. */
    static byte[] wav(int trackId, int durationMs) {
        int rate = 8000, n = (int) ((long) rate * Math.max(durationMs, 1000) / 1000);
        double freq = 220 * Math.pow(2, (trackId % 12) / 12.0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + n, false);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16, false);
        out.write(1); out.write(0); out.write(1); out.write(0); // PCM, mono
        writeInt(out, rate, false);
        writeInt(out, rate, false);
        out.write(1); out.write(0); out.write(8); out.write(0); // block align 1, 8 bits
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, n, false);
        for (int i = 0; i < n; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * freq * i / rate)));
        }
        return out.toByteArray();
    }
}
