// Stand-in for the app's backend server: the route table under /app and every endpoint's work,
// answering the envelope {"code","msg","data"} (HTTP 401 for /api/auth/ calls without a valid token).
package com.rensafen.simplelife.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.rensafen.simplelife.backend.Store.Block;
import com.rensafen.simplelife.backend.Store.Circle;
import com.rensafen.simplelife.backend.Store.Comment;
import com.rensafen.simplelife.backend.Store.Content;
import com.rensafen.simplelife.backend.Store.Msg;
import com.rensafen.simplelife.backend.Store.Notice;
import com.rensafen.simplelife.backend.Store.User;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Routes {

    /** A finished HTTP answer. */
    static final class Raw {
        final int status; final String type; final byte[] body;
        Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    /** One request: method, decoded path segments below /app, query and form parameters, body. */
    static final class Req {
        final String method, path, auth, contentType; final String[] seg; final byte[] body;
        final Map<String, String> params = new HashMap<>(), vars = new HashMap<>();
        JSONObject json; User viewer;

        Req(String method, String rawPath, String rawQuery, String auth, String contentType, byte[] body) {
            this.method = method; this.auth = auth; this.contentType = contentType == null ? "" : contentType; this.body = body;
            String p = rawPath.startsWith("/app/") ? rawPath.substring(4) : rawPath.equals("/app") ? "/" : null;
            this.path = p;
            this.seg = p == null ? new String[0] : Arrays.stream(p.split("/")).filter(s -> !s.isEmpty()).map(Routes::decode).toArray(String[]::new);
            parseForm(rawQuery);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (this.contentType.contains("x-www-form-urlencoded")) parseForm(text);
            else if (text.startsWith("{") && !this.contentType.startsWith("image/")) {
                try { json = JSON.parseObject(text); } catch (RuntimeException e) { throw new ApiError(400, "请求体不是有效的JSON"); }
            }
            if (json == null) json = new JSONObject();
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
                else if (!kv.isEmpty()) params.put(decode(kv), "");
            }
        }

        /** A parameter (query, form, or JSON body), trimmed; null when absent or blank. */
        String str(String k) {
            String v = params.containsKey(k) ? params.get(k) : json.getString(k);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }
        int num(String k, int def) {
            String v = str(k);
            try { return v == null ? def : Integer.parseInt(v); } catch (NumberFormatException e) { throw new ApiError(400, k + " 不是数字"); }
        }
        Double dbl(String k) {
            String v = str(k);
            try { return v == null || v.equals("null") ? null : Double.valueOf(v); } catch (NumberFormatException e) { throw new ApiError(400, k + " 不是数字"); }
        }
        long id(String var) {
            try { return Long.parseLong(vars.get(var)); } catch (NumberFormatException e) { throw new ApiError(404, "无效的id: " + vars.get(var)); }
        }
    }

    interface Handler { Object run(Req r); }

    private static final class Route {
        final String method; final String[] pat; final Handler h;
        Route(String method, String pattern, Handler h) { this.method = method; this.pat = pattern.substring(1).split("/"); this.h = h; }

        boolean match(String[] seg, Map<String, String> vars) {
            boolean tail = pat[pat.length - 1].equals("**");
            if (tail ? seg.length < pat.length : seg.length != pat.length) return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < pat.length; i++) {
                if (tail && i == pat.length - 1) { found.put("**", String.join("/", Arrays.copyOfRange(seg, i, seg.length))); break; }
                if (pat[i].startsWith("{")) found.put(pat[i].substring(1, pat[i].length() - 1), seg[i]);
                else if (!pat[i].equals(seg[i])) return false;
            }
            vars.putAll(found);
            return true;
        }
    }

    private final Store s;
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();

    Routes(Store store) {
        this.s = store;
        // Literal segments are registered before {id} segments of the same prefix.
        on("GET", "/public/third-party/oauth/wechat-open/login", this::wechatLogin);
        on("GET", "/public/third-party/oauth/weibo-open/login", this::weiboLogin);
        on("GET", "/public/third-party/cos/sts", this::cosSts);
        on("GET", "/public/third-party/vod/signature", this::vodSignature);
        on("PUT", "/public/third-party/upload/**", this::upload);
        on("GET", "/public/third-party/files/**", this::file);
        on("GET", "/public/data/dict/{key}", this::dict);
        on("GET", "/public/ads/list", this::adsList);
        on("GET", "/public/search/hot", this::searchHot);
        on("GET", "/public/search/users", this::searchUsers);
        on("GET", "/public/nearby/contents", this::nearby);
        on("GET", "/public/contents", this::discover);
        on("GET", "/public/contents/{id}", r -> s.content(post(r.id("id")), r.viewer));
        on("GET", "/public/contents/{id}/comments", this::comments);
        on("GET", "/public/circles", this::circles);
        on("GET", "/public/circles/{id}", r -> s.circle(circle(r.id("id")), r.viewer));
        on("GET", "/public/circles/{id}/contents", this::circleContents);
        on("GET", "/public/circles/{id}/users", this::circleUsers);
        on("GET", "/public/user/{id}", r -> s.publicUser(user(r.id("id")), r.viewer));
        on("GET", "/public/user/{id}/contents", this::userContents);

        on("GET", "/api/auth/user", r -> s.authUser(r.viewer));
        on("PATCH", "/api/auth/user", this::editUser);
        on("GET", "/api/auth/user/circles/contents", this::myCirclesContents);
        on("GET", "/api/auth/user/circles", this::myCircles);
        on("POST", "/api/auth/user/circles/{id}", this::joinCircle);
        on("DELETE", "/api/auth/user/circles/{id}/quit", this::quitCircle);
        on("GET", "/api/auth/user/favourites", this::favourites);
        on("GET", "/api/auth/user/block-list", this::blockList);
        on("GET", "/api/auth/user/followings", this::followings);
        on("POST", "/api/auth/user/{id}/follow", this::follow);
        on("POST", "/api/auth/user/{id}/cancel-follow", this::cancelFollow);
        on("POST", "/api/auth/user/{id}/block", this::block);
        on("POST", "/api/auth/user/{id}/cancel-block", this::cancelBlock);
        on("POST", "/api/auth/user/{id}/msgs", this::sendMsg);
        on("GET", "/api/auth/contents", this::myContents);
        on("POST", "/api/auth/contents", this::publish);
        on("DELETE", "/api/auth/contents/{id}", this::deleteContent);
        on("PATCH", "/api/auth/contents/{id}/like", r -> like(r, true));
        on("PATCH", "/api/auth/contents/{id}/cancel-like", r -> like(r, false));
        on("PATCH", "/api/auth/contents/{id}/add-to-favourite", r -> favourite(r, true));
        on("PATCH", "/api/auth/contents/{id}/remove-from-favourite", r -> favourite(r, false));
        on("POST", "/api/auth/contents/{id}/comments", this::addComment);
        on("DELETE", "/api/auth/contents/{id}/comments/{cid}", this::deleteComment);
        on("PATCH", "/api/auth/contents/{id}/comments/{cid}/like", r -> likeComment(r, true));
        on("PATCH", "/api/auth/contents/{id}/comments/{cid}/cancel-like", r -> likeComment(r, false));
        on("GET", "/api/auth/msgs", this::msgs);
        on("GET", "/api/auth/notices", this::notices);
        on("POST", "/api/auth/report", this::report);
    }

    private void on(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, h)); }

    Raw dispatch(Req r) {
        try {
            if (r.path == null) return envelope(404, 404, "no such endpoint: " + r.method + " " + r.path, null);
            for (Route rt : routes) {
                if (!rt.method.equals(r.method) || !rt.match(r.seg, r.vars)) continue;
                r.viewer = s.userByToken(r.auth);
                if (r.path.startsWith("/api/auth/") && r.viewer == null) return envelope(401, 401, "请先登录", null);
                Object data = rt.h.run(r);
                return data instanceof Raw ? (Raw) data : envelope(200, 0, "ok", data);
            }
            return envelope(404, 404, "no such endpoint: " + r.method + " /app" + r.path, null);
        } catch (ApiError e) {
            return envelope(e.code == 404 && r.path != null && r.path.startsWith("/public/third-party/files/") ? 404 : 200, e.code, e.getMessage(), null);
        } catch (RuntimeException e) {
            return envelope(500, 500, "server error: " + e, null);
        }
    }

    static Raw envelope(int status, int code, String msg, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code); o.put("msg", msg); o.put("data", data);
        byte[] b = JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        return new Raw(status, "application/json;charset=utf-8", b);
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    // ---------------------------------------------------------------- lookups and paging

    private User user(long id) { User u = s.users.get(id); if (u == null) throw new ApiError(404, "用户不存在"); return u; }
    private Circle circle(long id) { Circle c = s.circles.get(id); if (c == null) throw new ApiError(404, "圈子不存在"); return c; }
    private Content post(long id) { Content c = s.contents.get(id); if (c == null) throw new ApiError(404, "内容不存在或已删除"); return c; }
    private Comment comment(Content c, long id) {
        Comment cm = s.comments.get(id);
        if (cm == null || cm.contentId != c.id) throw new ApiError(404, "评论不存在或已删除");
        return cm;
    }

    /** {records,total,size,current,pages}; without pageSize the whole list is one page. */
    private static <T> JSONObject page(List<T> all, Req r, Function<T, Object> view) {
        int total = all.size();
        int size = Math.max(1, r.num("pageSize", Math.max(total, 1)));
        int current = Math.max(1, r.num("pageNo", 1));
        JSONArray records = new JSONArray();
        long from = (long) (current - 1) * size;
        for (long i = from; i < Math.min(total, from + size); i++) records.add(view.apply(all.get((int) i)));
        JSONObject o = new JSONObject(true);
        o.put("records", records); o.put("total", total); o.put("size", size); o.put("current", current);
        o.put("pages", Math.max(1, (int) ((total + (long) size - 1) / size)));
        return o;
    }

    private JSONObject postPage(List<Content> list, Req r) { return page(list, r, c -> s.content(c, r.viewer)); }

    /** Real posts (not ads) that the viewer has not blocked the authors of, newest first. */
    private List<Content> posts(Req r) {
        List<Content> l = new ArrayList<>();
        for (Content c : s.contents.values()) if ("1".equals(c.contentType) && !s.blocked(r.viewer, c.userId)) l.add(c);
        Collections.reverse(l);
        return l;
    }

    private static boolean has(String text, String kw) { return text != null && text.toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT)); }

    // ---------------------------------------------------------------- third party: login, COS, VOD, files

    private Object wechatLogin(Req r) {
        String code = r.str("code");
        if (code == null) throw new ApiError(400, "缺少微信授权码");
        String nick = code.length() <= 20 ? code : "微信用户" + code.substring(code.length() - 6);
        return s.login("wechat:" + code, nick);
    }

    private Object weiboLogin(Req r) {
        String uid = r.str("uid");
        if (uid == null || r.str("accessToken") == null) throw new ApiError(400, "缺少微博授权信息");
        return s.login("weibo:" + uid, "微博用户" + uid);
    }

    private Object cosSts(Req r) {
        String ext = r.str("fileExtension");
        ext = ext == null ? "bin" : ext.replaceAll("^\\.+", "").toLowerCase(Locale.ROOT);
        if (!ext.matches("[a-z0-9]{1,8}")) throw new ApiError(400, "无效的文件扩展名");
        String type = r.str("mediaType");
        String dir = "VID".equalsIgnoreCase(type) ? "video" : "PIC".equalsIgnoreCase(type) ? "image" : "file";
        long now = Instant.now().getEpochSecond();
        JSONObject bucket = new JSONObject(true);
        bucket.put("bucketName", "simplelife-local"); bucket.put("region", "ap-local");
        JSONObject cred = new JSONObject(true);
        cred.put("tmpSecretId", "AKID" + Store.hex(24)); cred.put("tmpSecretKey", Store.hex(32)); cred.put("sessionToken", Store.hex(32));
        JSONObject o = new JSONObject(true);
        o.put("bucketInfo", bucket); o.put("credentials", cred);
        o.put("key", dir + "/" + LocalDate.now().toString().replace("-", "") + "/" + Store.hex(20) + "." + ext);
        o.put("cdn", s.filesBase); o.put("defaultCdn", s.filesBase);
        o.put("startTime", now); o.put("expiredTime", now + 1800); o.put("expiration", Instant.ofEpochSecond(now + 1800).toString());
        o.put("requestId", Store.hex(16));
        return o;
    }

    private Object vodSignature(Req r) {
        long now = Instant.now().getEpochSecond();
        String original = "secretId=" + s.vodSecretId + "&currentTimeStamp=" + now + "&expireTime=" + (now + 86400) + "&random=" + random.nextInt(Integer.MAX_VALUE);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(s.vodSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sig = mac.doFinal(original.getBytes(StandardCharsets.UTF_8));
            byte[] orig = original.getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[sig.length + orig.length];
            System.arraycopy(sig, 0, all, 0, sig.length); System.arraycopy(orig, 0, all, sig.length, orig.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String safePath(Req r) {
        String p = r.vars.get("**");
        for (String part : p.split("/")) if (part.equals("..") || part.equals(".") || part.contains("\\")) throw new ApiError(400, "无效的路径");
        return p;
    }

    private Object upload(Req r) {
        String p = safePath(r);
        if (r.body.length == 0) throw new ApiError(400, "文件内容为空");
        s.files.put(p, r.body);
        return s.filesBase + p;
    }

    private Object file(Req r) {
        byte[] b = s.files.get(safePath(r));
        if (b == null) throw new ApiError(404, "文件不存在");
        String p = r.vars.get("**").toLowerCase(Locale.ROOT), ext = p.substring(p.lastIndexOf('.') + 1);
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp",
                "mp4", "video/mp4", "mov", "video/quicktime", "json", "application/json").getOrDefault(ext, "application/octet-stream");
        return new Raw(200, type, b);
    }

    // ---------------------------------------------------------------- dictionaries, ads, search

    private Object dict(Req r) {
        JSONArray a = s.dicts.get(r.vars.get("key"));
        if (a == null) throw new ApiError(404, "未知的字典: " + r.vars.get("key"));
        return a;
    }

    private List<Content> ads() {
        String today = LocalDate.now().toString();
        return s.contents.values().stream()
                .filter(c -> "2".equals(c.contentType) && (c.expireDate == null || c.expireDate.compareTo(today) >= 0))
                .sorted(Comparator.comparingInt((Content c) -> -c.sort)).collect(Collectors.toList());
    }

    private Object adsList(Req r) { return page(ads(), r, s::ad).getJSONArray("records"); }

    private Object searchHot(Req r) {
        JSONObject o = new JSONObject(true);
        o.put("keywords", s.keywordHits.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(10)
                .map(e -> (Object) e.getKey()).collect(Collectors.toList()));
        JSONArray circles = new JSONArray();
        s.circles.values().stream().sorted(Comparator.comparingInt((Circle c) -> -s.circleScore(c))).limit(6).forEach(c -> {
            JSONObject j = new JSONObject(true);
            j.put("id", c.id); j.put("name", c.name); j.put("logoUrl", c.logoUrl);
            circles.add(j);
        });
        o.put("circles", circles);
        return o;
    }

    private Object searchUsers(Req r) {
        String kw = r.str("keyword");
        if (kw != null && r.num("pageNo", 1) == 1) s.keywordHits.merge(kw, 1, Integer::sum);
        List<User> l = new ArrayList<>();
        for (User u : s.users.values())
            if (Store.NO.equals(s.privacy(u, "notShowInSearch")) && (kw == null || has(u.nickName, kw) || has(u.sign, kw))) l.add(u);
        return page(l, r, u -> s.userRow(u, r.viewer));
    }

    // ---------------------------------------------------------------- feeds

    private Object discover(Req r) {
        String type = r.str("type"), kw = r.str("keyword");
        List<Content> l = new ArrayList<>();
        for (Content c : posts(r)) {
            Circle ci = s.circles.get(c.circleId);
            User a = s.users.get(c.userId);
            if (type != null && !type.equalsIgnoreCase(c.type)) continue;
            if (kw != null && !(has(c.text, kw) || has(c.locationDesc, kw) || ci != null && has(ci.name, kw) || a != null && has(a.nickName, kw))) continue;
            l.add(c);
        }
        return postPage(l, r);
    }

    private Object nearby(Req r) {
        Double lng = r.dbl("longitude"), lat = r.dbl("latitude");
        if (lng == null || lat == null) throw new ApiError(400, "缺少位置信息");
        List<Content> l = new ArrayList<>();
        for (Content c : posts(r))
            if (c.lat != null && c.lng != null && Store.NO.equals(s.privacy(s.users.get(c.userId), "hideContentNearby"))) l.add(c);
        l.sort(Comparator.comparingDouble(c -> distance(lat, lng, c.lat, c.lng)));
        return page(l, r, c -> { JSONObject o = s.content(c, r.viewer); o.put("distance", Math.round(distance(lat, lng, c.lat, c.lng))); return o; });
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Object circleContents(Req r) {
        Circle ci = circle(r.id("id"));
        List<Content> l = posts(r).stream().filter(c -> c.circleId == ci.id).collect(Collectors.toList());
        if ("hot".equalsIgnoreCase(r.str("scope"))) l.sort(Comparator.comparingInt((Content c) -> -c.likes.size() - s.commentCount(c.id)));
        return postPage(l, r);
    }

    private Object myCirclesContents(Req r) {
        List<Content> l = posts(r).stream().filter(c -> { Circle ci = s.circles.get(c.circleId); return ci != null && ci.members.containsKey(r.viewer.id); })
                .collect(Collectors.toList());
        return postPage(l, r);
    }

    private Object userContents(Req r) {
        User u = user(r.id("id"));
        List<Content> l = new ArrayList<>();
        for (Content c : s.contents.values()) if (c.userId == u.id && "1".equals(c.contentType)) l.add(0, c);
        return postPage(l, r);
    }

    private Object myContents(Req r) {
        List<Content> l = new ArrayList<>();
        for (Content c : s.contents.values()) if (c.userId == r.viewer.id && "1".equals(c.contentType)) l.add(0, c);
        return postPage(l, r);
    }

    private Object favourites(Req r) {
        long me = r.viewer.id;
        List<Content> l = s.contents.values().stream().filter(c -> c.favs.containsKey(me))
                .sorted(Comparator.comparingLong((Content c) -> -c.favs.get(me))).collect(Collectors.toList());
        return postPage(l, r);
    }

    // ---------------------------------------------------------------- circles

    private Object circles(Req r) {
        String scope = r.str("scope"), kw = r.str("keyword"), cat = r.str("category");
        List<Circle> l = new ArrayList<>();
        for (Circle c : s.circles.values())
            if ((cat == null || cat.equals(c.category)) && (kw == null || has(c.name, kw) || has(c.intro, kw))) l.add(c);
        if ("HOT".equalsIgnoreCase(scope)) l.sort(Comparator.comparingInt((Circle c) -> -s.circleScore(c)));
        return page(l, r, c -> s.circle(c, r.viewer));
    }

    private Object circleUsers(Req r) {
        Circle ci = circle(r.id("id"));
        List<User> l = new ArrayList<>();
        for (Long id : ci.members.keySet()) {
            User u = s.users.get(id);
            if (u != null && (r.viewer != null && r.viewer.id == id || Store.NO.equals(s.privacy(u, "notShowCircles")))) l.add(0, u);
        }
        return page(l, r, u -> s.userRow(u, r.viewer));
    }

    private Object myCircles(Req r) {
        List<Circle> l = s.circles.values().stream().filter(c -> c.members.containsKey(r.viewer.id))
                .sorted(Comparator.comparingLong((Circle c) -> -c.members.get(r.viewer.id))).collect(Collectors.toList());
        return page(l, r, c -> s.circle(c, r.viewer));
    }

    private Object joinCircle(Req r) {
        Circle c = circle(r.id("id"));
        c.members.putIfAbsent(r.viewer.id, s.seq());
        return "加入圈子成功";
    }

    private Object quitCircle(Req r) {
        Circle c = circle(r.id("id"));
        if (c.members.remove(r.viewer.id) == null) throw new ApiError(409, "你还没有加入该圈子");
        return "已退出圈子";
    }

    // ---------------------------------------------------------------- profile

    private Object editUser(Req r) {
        User u = r.viewer;
        JSONObject j = r.json;
        if (j.isEmpty()) throw new ApiError(400, "没有要修改的内容");
        if (j.containsKey("nickName")) {
            String n = j.getString("nickName");
            if (n == null || n.trim().isEmpty() || n.trim().length() > 32) throw new ApiError(400, "昵称须为1到32个字");
            u.nickName = n.trim();
        }
        if (j.containsKey("sign")) u.sign = j.getString("sign");
        if (j.containsKey("gender")) {
            String g = j.getString("gender");
            if (!Arrays.asList("M", "F", "U").contains(g)) throw new ApiError(400, "性别只能是 M、F 或 U");
            u.gender = g;
        }
        if (j.containsKey("birthday")) {
            String b = j.getString("birthday");
            try { if (LocalDate.parse(b).isAfter(LocalDate.now())) throw new ApiError(400, "生日不能晚于今天"); }
            catch (RuntimeException e) { if (e instanceof ApiError) throw e; throw new ApiError(400, "生日格式应为 yyyy-MM-dd"); }
            u.birthday = b;
        }
        if (j.containsKey("region")) u.region = j.getString("region");
        if (j.containsKey("industry")) u.industry = j.getString("industry");
        if (j.containsKey("avatar")) u.avatar = j.getString("avatar");
        if (j.containsKey("bg")) u.bg = j.getString("bg");
        if (j.containsKey("extField5")) {
            try { u.extField5 = JSON.toJSONString(Store.ext5(j.getString("extField5"))); }
            catch (RuntimeException e) { throw new ApiError(400, "extField5 不是有效的JSON"); }
        }
        return s.authUser(u);
    }

    // ---------------------------------------------------------------- posts

    private Object publish(Req r) {
        JSONObject j = r.json;
        String type = j.getString("type");
        if (!"PIC".equals(type) && !"VID".equals(type)) throw new ApiError(400, "type 只能是 PIC 或 VID");
        long circleId = j.getLong("circleId") == null ? 9 : j.getLongValue("circleId");
        circle(circleId);
        JSONArray atts = new JSONArray();
        JSONArray given = j.getJSONArray("attachments");
        if (given != null) for (Object o : given) {
            JSONObject a = (JSONObject) o;
            if (a.getString("attachmentUrl") == null || a.getString("attachmentUrl").isEmpty()) continue;
            JSONObject x = new JSONObject(true);
            x.put("attachmentUrl", a.getString("attachmentUrl"));
            Double ratio = null;
            try { String rs = a.getString("ratio"); ratio = rs == null || rs.equals("null") ? null : Double.valueOf(rs); } catch (NumberFormatException ignored) { }
            x.put("ratio", ratio);
            atts.add(x);
        }
        String text = j.getString("content"), video = j.getString("videoUrl"), cover = j.getString("coverUrl");
        if ("PIC".equals(type) && atts.isEmpty()) throw new ApiError(400, "图片帖子至少需要一张图片");
        if ("VID".equals(type) && (video == null || video.isEmpty())) throw new ApiError(400, "视频帖子需要视频地址");
        Content c = s.newContent(r.viewer.id);
        c.type = type; c.text = text; c.videoUrl = video == null ? "" : video; c.circleId = circleId; c.attachments = atts;
        c.coverUrl = cover != null && !cover.isEmpty() ? cover : atts.isEmpty() ? null : atts.getJSONObject(0).getString("attachmentUrl");
        c.lat = j.getDouble("latitude"); c.lng = j.getDouble("longitude"); c.locationDesc = j.getString("locationDesc");
        return String.valueOf(c.id);
    }

    private Object deleteContent(Req r) {
        Content c = post(r.id("id"));
        if (c.userId != r.viewer.id) throw new ApiError(403, "只能删除自己的帖子");
        s.contents.remove(c.id);
        s.comments.values().removeIf(cm -> cm.contentId == c.id);
        s.notices.removeIf(n -> n.contentId != null && n.contentId == c.id);
        return "删除成功";
    }

    private Object like(Req r, boolean on) {
        Content c = post(r.id("id"));
        if (on && c.likes.putIfAbsent(r.viewer.id, s.seq()) == null) s.notice(c.userId, r.viewer.id, "LIKE", c, null, "赞了你的帖子", c.text);
        if (!on) c.likes.remove(r.viewer.id);
        return s.content(c, r.viewer);
    }

    private Object favourite(Req r, boolean on) {
        Content c = post(r.id("id"));
        if (on && c.favs.putIfAbsent(r.viewer.id, s.seq()) == null) s.notice(c.userId, r.viewer.id, "FAVOURITE", c, null, "收藏了你的帖子", c.text);
        if (!on) c.favs.remove(r.viewer.id);
        return s.content(c, r.viewer);
    }

    // ---------------------------------------------------------------- comments

    private Object comments(Req r) {
        Content c = post(r.id("id"));
        List<Comment> l = new ArrayList<>();
        for (Comment cm : s.comments.values()) if (cm.contentId == c.id && cm.parentId == 0) l.add(0, cm);
        return page(l, r, cm -> s.comment(cm, r.viewer, true));
    }

    private Object addComment(Req r) {
        Content c = post(r.id("id"));
        String text = r.str("content");
        if (text == null) throw new ApiError(400, "评论内容不能为空");
        String replyTo = r.str("replyToCommentId");
        Comment target = replyTo == null ? null : comment(c, parseId(replyTo));
        Comment cm = s.newComment();
        cm.contentId = c.id; cm.userId = r.viewer.id; cm.text = text;
        if (target != null) {
            cm.parentId = target.parentId == 0 ? target.id : target.parentId;
            cm.replyToUserId = target.userId;
            s.notice(target.userId, r.viewer.id, "COMMENT", c, cm, "回复了你的评论", text);
        }
        if (target == null || target.userId != c.userId) s.notice(c.userId, r.viewer.id, "COMMENT", c, cm, "评论了你的帖子", text);
        return s.comment(cm, r.viewer, true);
    }

    private static long parseId(String v) {
        try { return Long.parseLong(v); } catch (NumberFormatException e) { throw new ApiError(404, "无效的id: " + v); }
    }

    private Object deleteComment(Req r) {
        Content c = post(r.id("id"));
        Comment cm = comment(c, r.id("cid"));
        if (cm.userId != r.viewer.id && c.userId != r.viewer.id) throw new ApiError(403, "只能删除自己的评论");
        s.comments.values().removeIf(x -> x.id == cm.id || x.parentId == cm.id);
        s.notices.removeIf(n -> n.commentId != null && s.comments.get(n.commentId) == null);
        return "删除成功";
    }

    private Object likeComment(Req r, boolean on) {
        Content c = post(r.id("id"));
        Comment cm = comment(c, r.id("cid"));
        if (on && cm.likes.putIfAbsent(r.viewer.id, s.seq()) == null) s.notice(cm.userId, r.viewer.id, "LIKE", c, cm, "赞了你的评论", cm.text);
        if (!on) cm.likes.remove(r.viewer.id);
        return s.comment(cm, r.viewer, cm.parentId == 0);
    }

    // ---------------------------------------------------------------- follows and blocks

    private Object follow(Req r) {
        User u = user(r.id("id"));
        if (u.id == r.viewer.id) throw new ApiError(400, "不能关注自己");
        if (s.follows.computeIfAbsent(r.viewer.id, k -> new LinkedHashMap<>()).putIfAbsent(u.id, s.seq()) == null)
            s.notice(u.id, r.viewer.id, "FOLLOW", null, null, "关注了你", null);
        return "关注成功";
    }

    private Object cancelFollow(Req r) {
        User u = user(r.id("id"));
        LinkedHashMap<Long, Long> m = s.follows.get(r.viewer.id);
        if (m != null) m.remove(u.id);
        return "已取消关注";
    }

    private Object followings(Req r) {
        LinkedHashMap<Long, Long> m = s.follows.getOrDefault(r.viewer.id, new LinkedHashMap<>());
        List<User> l = m.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .map(e -> s.users.get(e.getKey())).collect(Collectors.toList());
        return page(l, r, u -> s.userRow(u, r.viewer));
    }

    private Object block(Req r) {
        User u = user(r.id("id"));
        if (u.id == r.viewer.id) throw new ApiError(400, "不能屏蔽自己");
        if (s.block(r.viewer.id, u.id) == null) s.newBlock(r.viewer.id, u.id);
        return "屏蔽成功";
    }

    private Object cancelBlock(Req r) {
        User u = user(r.id("id"));
        Block b = s.block(r.viewer.id, u.id);
        if (b != null) s.blocks.remove(b);
        return "已取消屏蔽";
    }

    private Object blockList(Req r) {
        List<Block> l = new ArrayList<>();
        for (Block b : s.blocks) if (b.userId == r.viewer.id) l.add(0, b);
        return page(l, r, s::blockRow);
    }

    private Object report(Req r) {
        JSONObject j = r.json;
        if (r.str("type") == null || r.str("targetId") == null) throw new ApiError(400, "请选择举报类型");
        JSONObject rep = new JSONObject(true);
        long id = s.newReportId();
        rep.put("id", id); rep.put("reporterId", r.viewer.id); rep.put("type", j.getString("type")); rep.put("targetId", j.getString("targetId"));
        rep.put("targetType", j.getString("targetType")); rep.put("description", j.getString("description")); rep.put("createdOn", Store.now());
        s.reports.add(rep);
        return String.valueOf(id);
    }

    // ---------------------------------------------------------------- messages and notices

    private Object sendMsg(Req r) {
        User to = user(r.id("id"));
        User me = r.viewer;
        String text = r.str("content");
        if (text == null) throw new ApiError(400, "消息内容不能为空");
        if (to.id == me.id) throw new ApiError(400, "不能给自己发私信");
        if (s.block(to.id, me.id) != null) throw new ApiError(403, "对方已将你屏蔽，无法发送私信");
        if (Store.YES.equals(s.privacy(to, "followerWhisperOnly")) && !s.follows(to, me.id))
            throw new ApiError(403, "对方只接收其关注的人的私信");
        Msg m = s.newMsg(me.id, to.id, text);
        s.messageRow(to.id, me.id, text, true);
        s.messageRow(me.id, to.id, text, false);
        return String.valueOf(m.id);
    }

    private Object msgs(Req r) {
        String other = r.str("userId");
        if (other == null) throw new ApiError(400, "缺少 userId");
        User o = user(parseId(other));
        long me = r.viewer.id;
        List<Msg> l = new ArrayList<>();
        for (Msg m : s.msgs) if (m.from == me && m.to == o.id || m.from == o.id && m.to == me) l.add(0, m);
        JSONObject page = page(l, r, m -> s.msg(m, r.viewer));
        Collections.reverse(page.getJSONArray("records")); // the page of the latest messages, oldest first
        for (Msg m : s.msgs) if (m.from == o.id && m.to == me) m.read = true;
        for (Notice n : s.notices) if (n.userId == me && n.actorId == o.id && "MESSAGE".equals(n.type)) { n.unread = 0; n.read = true; }
        return page;
    }

    private Object notices(Req r) {
        String types = r.str("noticeType");
        List<String> wanted = types == null ? null : Arrays.asList(types.split(","));
        List<Notice> l = s.notices.stream().filter(n -> n.userId == r.viewer.id && (wanted == null || wanted.contains(n.type)))
                .sorted(Comparator.comparingLong((Notice n) -> -n.seq)).collect(Collectors.toList());
        int unread = 0;
        for (Notice n : l) unread += "MESSAGE".equals(n.type) ? n.unread : n.read ? 0 : 1;
        JSONObject page = page(l, r, n -> s.notice(n, r.viewer));
        page.put("unreadCount", unread);
        // Listing a page marks its notices read; a MESSAGE row is read when its conversation is opened.
        for (Object o : page.getJSONArray("records")) {
            JSONObject j = (JSONObject) o;
            for (Notice n : l) if (n.id == j.getLongValue("id") && !"MESSAGE".equals(n.type)) n.read = true;
        }
        return page;
    }
}
