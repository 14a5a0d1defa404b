// Stand-in for the app's backend server: the in-memory data (users, circles, posts, comments, likes,
// favourites, follows, blocks, messages, notices, reports, uploaded files) and its JSON views.
package com.rensafen.simplelife.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Store {
    static final String YES = "YES", NO = "NO";
    static final String DEFAULT_EXT5 = "{\"privacy\":{\"notShowCircles\":\"NO\",\"notShowInSearch\":\"NO\",\"hideContentNearby\":\"NO\","
            + "\"followerWhisperOnly\":\"NO\"},\"push\":{\"switch\":\"YES\",\"interactivity\":{\"likeOrFavourite\":\"YES\",\"follow\":\"YES\","
            + "\"commentOrQ\":\"YES\"},\"conversation\":{\"whisper\":\"YES\"}}}";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class User {
        long id; String key, nickName, avatar, bg, sign, gender = "U", birthday, region, industry, extField5 = DEFAULT_EXT5, createdOn;
    }
    static final class Circle {
        long id; String name, logoUrl, intro, category, createdOn;
        final LinkedHashMap<Long, Long> members = new LinkedHashMap<>(); // user id -> join seq
    }
    static final class Content {
        long id, userId, circleId; String contentType = "1", type, text, coverUrl, videoUrl, mediaUrl, locationDesc, createdOn;
        Double lat, lng; JSONArray attachments = new JSONArray();
        final LinkedHashMap<Long, Long> likes = new LinkedHashMap<>(), favs = new LinkedHashMap<>(); // user id -> seq
        String adName, redirectUrl, expireDate; int sort; // ads only (contentType "2")
    }
    static final class Comment {
        long id, contentId, userId, parentId, replyToUserId; String text, createdOn;
        final LinkedHashMap<Long, Long> likes = new LinkedHashMap<>();
    }
    static final class Block { long id, userId, blockedUserId; String createdOn; }
    static final class Msg { long id, from, to; String text, createdOn; boolean read; }
    static final class Notice {
        long id, userId, actorId, seq; String type, title, text, createdOn; Long contentId, commentId; boolean read; int unread;
    }

    final String root, filesBase;
    final String vodSecretId = "AKID" + hex(16), vodSecretKey = hex(32);
    private long userIds = 10000, contentIds, commentIds, blockIds, msgIds, noticeIds, reportIds, seq;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> userKeys = new HashMap<>(), tokens = new HashMap<>();
    final Map<Long, Circle> circles = new LinkedHashMap<>();
    final Map<Long, Content> contents = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Long, LinkedHashMap<Long, Long>> follows = new HashMap<>(); // follower -> (followee -> seq)
    final List<Block> blocks = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final List<JSONObject> reports = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, JSONArray> dicts = new LinkedHashMap<>();
    final Map<String, Integer> keywordHits = new LinkedHashMap<>();
    final JSONObject welcome;

    Store(String root) {
        this.root = root;
        this.filesBase = root + "/public/third-party/files/";
        JSONObject seed = JSON.parseObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        JSONObject d = seed.getJSONObject("dicts");
        for (String k : d.keySet()) dicts.put(k, d.getJSONArray(k));
        for (Object o : seed.getJSONArray("circles")) {
            JSONObject j = (JSONObject) o;
            Circle c = new Circle();
            c.id = j.getLongValue("id"); c.name = j.getString("name"); c.intro = j.getString("intro");
            c.category = j.getString("category"); c.createdOn = now();
            String file = "seed/circle-" + c.id + ".png";
            files.put(file, png(64, 64, color(j.getString("color"))));
            c.logoUrl = filesBase + file;
            circles.put(c.id, c);
        }
        for (Object o : seed.getJSONArray("ads")) {
            JSONObject j = (JSONObject) o;
            Content a = new Content();
            a.id = ++contentIds; a.contentType = "2"; a.type = j.getString("adType"); a.adName = j.getString("name");
            a.text = j.getString("description"); a.sort = j.getIntValue("sort"); a.redirectUrl = j.getString("redirectUrl");
            a.expireDate = j.getString("expireDate"); a.createdOn = now(); a.circleId = 0;
            String file = "seed/ad-" + a.id + ".png";
            files.put(file, png(90, 160, color(j.getString("color"))));
            a.mediaUrl = a.coverUrl = filesBase + file;
            JSONObject att = new JSONObject(true);
            att.put("attachmentUrl", a.mediaUrl); att.put("ratio", 90 / 160.0);
            a.attachments.add(att);
            contents.put(a.id, a);
        }
        for (Object o : seed.getJSONArray("users")) {
            User u = new User();
            u.id = ++userIds; u.key = "seed:" + o; u.nickName = (String) o; u.createdOn = now();
            users.put(u.id, u); userKeys.put(u.key, u.id);
        }
        for (Object o : seed.getJSONArray("posts")) {
            JSONObject j = (JSONObject) o;
            Content c = newContent(userKeys.get("seed:" + j.getString("user")));
            String file = "seed/" + j.getString("picture");
            files.put(file, resource(j.getString("picture")));
            c.type = "PIC"; c.text = j.getString("content"); c.circleId = j.getLongValue("circleId"); c.videoUrl = "";
            c.coverUrl = filesBase + file;
            JSONObject att = new JSONObject(true);
            att.put("attachmentUrl", c.coverUrl); att.put("ratio", j.getDouble("ratio"));
            c.attachments.add(att);
        }
        int w = 100;
        for (Object k : seed.getJSONArray("hotKeywords")) keywordHits.put((String) k, w--);
        welcome = seed.getJSONObject("welcome");
    }

    // ---------------------------------------------------------------- helpers

    /** A file shipped beside this class (seed.json and the seed's pictures). */
    private static byte[] resource(String name) {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException(name + " not on the class path");
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() { return LocalDateTime.now().format(TIME); }
    long seq() { return ++seq; }
    static String hex(int n) { return UUID.randomUUID().toString().replace("-", "").concat(UUID.randomUUID().toString().replace("-", "")).substring(0, n); }
    static String yn(boolean b) { return b ? YES : NO; }

    private static int color(String hex) { return Integer.parseInt(hex.replace("#", ""), 16); }

    /** A solid-colour RGB PNG of w x h pixels. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
            chunk(out, "IHDR", ihdr); chunk(out, "IDAT", raw.toByteArray()); chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t); out.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ---------------------------------------------------------------- users and relations

    User userByToken(String header) {
        if (header == null) return null;
        String t = header.startsWith("Bearer ") ? header.substring(7) : header;
        Long id = tokens.get(t.trim());
        return id == null ? null : users.get(id);
    }

    /** Finds or creates the user signed in under key, and answers a fresh session token. */
    String login(String key, String nickName) {
        Long id = userKeys.get(key);
        User u;
        if (id == null) {
            u = new User();
            u.id = ++userIds; u.key = key; u.nickName = nickName; u.createdOn = now();
            users.put(u.id, u); userKeys.put(key, u.id);
            notice(u.id, 0, "NOTICE", null, null, welcome.getString("title"), welcome.getString("content"));
        } else {
            u = users.get(id);
        }
        String token = hex(32);
        tokens.put(token, u.id);
        return token;
    }

    boolean follows(User a, long b) { return a != null && follows.getOrDefault(a.id, new LinkedHashMap<>()).containsKey(b); }
    int followCount(long id) { return follows.getOrDefault(id, new LinkedHashMap<>()).size(); }
    int followerCount(long id) { int n = 0; for (LinkedHashMap<Long, Long> m : follows.values()) if (m.containsKey(id)) n++; return n; }
    Block block(long userId, long blocked) {
        for (Block b : blocks) if (b.userId == userId && b.blockedUserId == blocked) return b;
        return null;
    }
    boolean blocked(User viewer, long author) { return viewer != null && block(viewer.id, author) != null; }

    String privacy(User u, String key) {
        JSONObject p = ext5(u.extField5).getJSONObject("privacy");
        return YES.equals(p.getString(key)) ? YES : NO;
    }

    /** Parses an extField5 text and fills every missing setting from the defaults. */
    static JSONObject ext5(String text) {
        JSONObject def = JSON.parseObject(DEFAULT_EXT5);
        if (text != null && !text.isEmpty()) merge(def, JSON.parseObject(text));
        return def;
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) return;
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) merge((JSONObject) old, (JSONObject) e.getValue());
            else if (e.getValue() != null) into.put(e.getKey(), e.getValue());
        }
    }

    // ---------------------------------------------------------------- posts, comments, notices

    Content newContent(long userId) { Content c = new Content(); c.id = ++contentIds; c.userId = userId; c.createdOn = now(); contents.put(c.id, c); return c; }
    Comment newComment() { Comment c = new Comment(); c.id = ++commentIds; c.createdOn = now(); comments.put(c.id, c); return c; }
    Block newBlock(long userId, long blocked) { Block b = new Block(); b.id = ++blockIds; b.userId = userId; b.blockedUserId = blocked; b.createdOn = now(); blocks.add(b); return b; }
    Msg newMsg(long from, long to, String text) { Msg m = new Msg(); m.id = ++msgIds; m.from = from; m.to = to; m.text = text; m.createdOn = now(); msgs.add(m); return m; }
    long newReportId() { return ++reportIds; }

    int commentCount(long contentId) { int n = 0; for (Comment c : comments.values()) if (c.contentId == contentId) n++; return n; }

    /** Writes a notice to user `to` about actor's action; none for oneself or the system user. */
    Notice notice(long to, long actor, String type, Content c, Comment cm, String title, String text) {
        if (to == actor && actor != 0 || to == 0 || !users.containsKey(to)) return null;
        Notice n = new Notice();
        n.id = ++noticeIds; n.userId = to; n.actorId = actor; n.type = type; n.title = title; n.text = text;
        n.contentId = c == null ? null : c.id; n.commentId = cm == null ? null : cm.id;
        n.createdOn = now(); n.seq = seq();
        notices.add(n);
        return n;
    }

    /** The one MESSAGE row of `owner` for the conversation with `partner`, updated with the latest message. */
    void messageRow(long owner, long partner, String text, boolean unread) {
        Notice row = null;
        for (Notice n : notices) if (n.userId == owner && n.actorId == partner && "MESSAGE".equals(n.type)) row = n;
        if (row == null) row = notice(owner, partner, "MESSAGE", null, null, "私信", text);
        if (row == null) return;
        row.text = text; row.createdOn = now(); row.seq = seq();
        if (unread) { row.unread++; row.read = false; }
    }

    // ---------------------------------------------------------------- JSON views (field names of the app's models)

    JSONObject authUser(User u) {
        JSONObject o = new JSONObject(true);
        o.put("id", u.id); o.put("nickName", u.nickName); o.put("avatar", u.avatar); o.put("bg", u.bg); o.put("sign", u.sign);
        o.put("gender", u.gender); o.put("birthday", u.birthday); o.put("region", u.region); o.put("industry", u.industry);
        o.put("followCount", String.valueOf(followCount(u.id))); o.put("followerCount", String.valueOf(followerCount(u.id)));
        o.put("extField5", JSON.toJSONString(ext5(u.extField5))); o.put("createdOn", u.createdOn);
        return o;
    }

    JSONObject publicUser(User u, User viewer) {
        JSONObject o = authUser(u);
        o.remove("extField5");
        o.put("follow", yn(follows(viewer, u.id))); o.put("blocked", yn(blocked(viewer, u.id)));
        return o;
    }

    /** PublicCircleUsers / search-user row: id as a string, with `followed` for the viewer. */
    JSONObject userRow(User u, User viewer) {
        JSONObject o = new JSONObject(true);
        o.put("id", String.valueOf(u.id)); o.put("avatar", u.avatar); o.put("nickName", u.nickName); o.put("sign", u.sign);
        o.put("followed", yn(follows(viewer, u.id)));
        return o;
    }

    JSONObject circle(Circle c, User viewer) {
        JSONObject o = new JSONObject(true);
        o.put("id", c.id); o.put("name", c.name); o.put("logoUrl", c.logoUrl); o.put("intro", c.intro); o.put("category", c.category);
        o.put("memberCount", c.members.size()); o.put("contentCount", circlePosts(c.id));
        o.put("joined", yn(viewer != null && c.members.containsKey(viewer.id))); o.put("createdOn", c.createdOn);
        return o;
    }

    int circlePosts(long circleId) { int n = 0; for (Content c : contents.values()) if (c.circleId == circleId && "1".equals(c.contentType)) n++; return n; }
    int circleScore(Circle c) { return c.members.size() * 2 + circlePosts(c.id); }

    JSONObject content(Content c, User viewer) {
        JSONObject o = new JSONObject(true);
        User a = users.get(c.userId);
        Circle ci = circles.get(c.circleId);
        o.put("id", c.id); o.put("contentType", c.contentType); o.put("type", c.type); o.put("content", c.text);
        o.put("coverUrl", c.coverUrl); o.put("videoUrl", c.videoUrl); o.put("mediaUrl", c.mediaUrl);
        JSONArray atts = new JSONArray();
        for (Object x : c.attachments) atts.add(new JSONObject(new LinkedHashMap<>((JSONObject) x)));
        o.put("attachments", atts);
        o.put("latitude", c.lat); o.put("longitude", c.lng); o.put("locationDesc", c.locationDesc);
        o.put("circleId", ci == null ? null : ci.id); o.put("circleName", ci == null ? null : ci.name); o.put("circleLogoUrl", ci == null ? null : ci.logoUrl);
        o.put("createdById", c.userId); o.put("createdByName", a == null ? "广告推广" : a.nickName); o.put("createdByAvatar", a == null ? null : a.avatar);
        o.put("createdOn", c.createdOn); o.put("status", "NORMAL");
        o.put("commentCount", commentCount(c.id)); o.put("likeCount", String.valueOf(c.likes.size())); o.put("favCount", String.valueOf(c.favs.size()));
        boolean me = viewer != null;
        o.put("isLike", yn(me && c.likes.containsKey(viewer.id))); o.put("isFavourite", yn(me && c.favs.containsKey(viewer.id)));
        o.put("isFollow", yn(follows(viewer, c.userId)));
        return o;
    }

    JSONObject ad(Content a) {
        JSONObject o = new JSONObject(true);
        o.put("id", a.id); o.put("adType", a.type); o.put("name", a.adName); o.put("description", a.text);
        o.put("coverUrl", a.coverUrl); o.put("mediaUrl", a.mediaUrl); o.put("redirectUrl", a.redirectUrl);
        o.put("sort", String.valueOf(a.sort)); o.put("likeCount", String.valueOf(a.likes.size()));
        o.put("createdById", "0"); o.put("createdByName", "广告推广"); o.put("createdOn", a.createdOn); o.put("expireDate", a.expireDate);
        o.put("updatedById", "0"); o.put("updatedByName", "广告推广"); o.put("updatedOn", a.createdOn);
        return o;
    }

    JSONObject comment(Comment c, User viewer, boolean withReplies) {
        JSONObject o = new JSONObject(true);
        User a = users.get(c.userId);
        o.put("id", String.valueOf(c.id)); o.put("contentId", String.valueOf(c.contentId)); o.put("content", c.text); o.put("createdOn", c.createdOn);
        o.put("createdById", String.valueOf(c.userId)); o.put("createdByName", a == null ? null : a.nickName); o.put("createdByAvatar", a == null ? null : a.avatar);
        o.put("isLike", yn(viewer != null && c.likes.containsKey(viewer.id))); o.put("likeCount", c.likes.size());
        if (c.parentId != 0) {
            User r = users.get(c.replyToUserId);
            o.put("parentId", String.valueOf(c.parentId)); o.put("replyToUserId", String.valueOf(c.replyToUserId));
            o.put("replyToUserName", r == null ? null : r.nickName);
        }
        JSONArray replies = new JSONArray();
        if (withReplies) for (Comment r : comments.values()) if (r.parentId == c.id) replies.add(comment(r, viewer, false));
        o.put("comments", replies);
        return o;
    }

    JSONObject notice(Notice n, User viewer) {
        JSONObject o = new JSONObject(true);
        User a = users.get(n.actorId);
        Content c = n.contentId == null ? null : contents.get(n.contentId);
        o.put("id", n.id); o.put("noticeType", n.type); o.put("title", n.title); o.put("content", n.text); o.put("createdOn", n.createdOn);
        o.put("createdById", n.actorId); o.put("createdByName", a == null ? "系统消息" : a.nickName); o.put("createdByAvatar", a == null ? null : a.avatar);
        o.put("userId", n.actorId); o.put("isFollow", yn(follows(viewer, n.actorId))); o.put("isRead", yn(n.read));
        o.put("sourceContentId", n.contentId == null ? null : String.valueOf(n.contentId));
        o.put("sourceContentUrl", c == null ? null : c.coverUrl);
        o.put("commentId", n.commentId == null ? null : String.valueOf(n.commentId));
        o.put("unreadCount", "MESSAGE".equals(n.type) ? n.unread : (n.read ? 0 : 1));
        return o;
    }

    JSONObject msg(Msg m, User viewer) {
        JSONObject o = new JSONObject(true);
        User from = users.get(m.from), other = users.get(m.from == viewer.id ? m.to : m.from);
        o.put("id", m.id); o.put("content", m.text); o.put("createdOn", m.createdOn); o.put("isRead", yn(m.read));
        o.put("createdById", m.from); o.put("createdByName", from.nickName); o.put("createdByAvatar", from.avatar);
        o.put("receiverId", m.to);
        o.put("osUserId", other.id); o.put("osUserName", other.nickName); o.put("osUserAvatar", other.avatar);
        return o;
    }

    JSONObject blockRow(Block b) {
        JSONObject o = new JSONObject(true);
        User u = users.get(b.blockedUserId);
        o.put("id", b.id); o.put("blockedUserId", b.blockedUserId); o.put("blockedUserName", u == null ? null : u.nickName);
        o.put("blockedUserAvatar", u == null ? null : u.avatar); o.put("status", "BLOCKED"); o.put("createdOn", b.createdOn);
        return o;
    }
}
