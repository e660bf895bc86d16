/*
 * Stand-in for the nosdk SDK server (EnvApiManager.omniSdkBaseUrl; paths in nosdk/net/ApiUrl.kt), part of
 * StubServer. A game is registered with its id, its key and its init config, as the real server holds them. Every
 * request must carry Nosdk-Sign = HMAC-SHA256(game key, body) for the body's gameID; guests get accounts and
 * tokens (token login reads the sessionID header); a login lists the game's privacy box (box 1), seen once the
 * account saved that version with /login/save/box; the answer is wrapped as the
 * SDK reads it ({"a": path, "c": code, "d": description, "e": extra, "t": server time, "r": payload}), and the
 * payload of the deep-link paths is encrypted the way EncryptedApiParser decrypts it. Announcements are kept per
 * game as a test publishes them.
 */
package com.wellevex.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class NosdkRoutes {

    /** Code of a request whose signature does not match, or whose game is unknown. */
    public static final int SIGN_ERROR = 10002;

    private static final Map<String, String[]> GAMES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> LINKS = new ConcurrentHashMap<>();
    /** Accounts by guest id, and by login token. */
    private static final Map<String, JSONObject> GUESTS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> TOKENS = new ConcurrentHashMap<>();

    /** Code of a login token the server does not know. */
    public static final int TOKEN_INVALID = 20003;
    /** Code of a link id that /deeplink/url/create never made. */
    public static final int LINK_UNKNOWN = 20011;
    /** The privacy box's version; an account has seen it once it saved this version (by account id). */
    private static final String PRIVACY_VERSION = "1";
    static final Map<String, String> PRIVACY_SEEN = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> ANNOUNCEMENTS = new ConcurrentHashMap<>();

    private NosdkRoutes() {
    }

    /** Registers a game: its key signs the requests, its init config answers /login/init/info. */
    public static void registerGame(String gameId, String gameKey, String initConfigJson) {
        GAMES.put(gameId, new String[]{gameKey, initConfigJson});
    }

    /** Publishes an announcement of the game (its "lang" and "type" choose who gets it) for /anouncement/get/list. */
    public static void publishAnnouncement(String gameId, String announcementJson) {
        ANNOUNCEMENTS.computeIfAbsent(gameId, k -> new CopyOnWriteArrayList<>()).add(JSON.parseObject(announcementJson));
    }

    /** The announcements the game published, in order. */
    static List<JSONObject> announcements(String gameId) {
        return ANNOUNCEMENTS.getOrDefault(gameId, List.of());
    }

    /** The key of a registered game, or null. */
    static String key(Object gameId) {
        String[] game = GAMES.get(String.valueOf(gameId));
        return game == null ? null : game[0];
    }

    static void install(StubServer server) {
        server.route("/login/init/info", r -> answer(r, (game, body) -> JSON.parseObject(game[1])));
        // A guest id keeps its account; each login hands out a new token for it.
        server.route("/login/guest/login", r -> answer(r, (game, body) -> {
            JSONObject account = GUESTS.computeIfAbsent(body.get("gameID") + "/" + body.getString("guestUid"), k -> {
                JSONObject a = new JSONObject();
                a.put("aid", String.valueOf(100000 + GUESTS.size()));
                a.put("gid", "g" + a.getString("aid"));
                a.put("uname", "Guest" + a.getString("aid"));
                return a;
            });
            return login(account);
        }));
        server.route("/login/notoken/verify", r -> {
            List<String> token = r.headers.get("Sessionid");
            JSONObject account = token == null ? null : TOKENS.get(token.get(0));
            return account == null ? wrap(r.path.substring(1), TOKEN_INVALID, "token invalid", null)
                    : answer(r, (game, body) -> login(account));
        });
        // A link keeps what its creator sent; reading it back needs the game key to decrypt.
        server.route("/deeplink/url/create", r -> answer(r, (game, body) -> {
            String linkId = "L" + (LINKS.size() + 1);
            JSONObject link = new JSONObject();
            link.put("linkID", linkId);
            link.put("extInfo", body.getString("extInfo"));
            link.put("actionID", body.getString("templateID"));
            link.put("shareImage", body.getString("shareImage"));
            LINKS.put(linkId, link);
            JSONObject created = new JSONObject();
            created.put("linkID", linkId);
            created.put("deepLinkUrl", "https://link.example/" + body.get("gameID") + "/" + linkId);
            return created;
        }));
        server.route("/deeplink/url/info", r -> {
            JSONObject link = r.body.length == 0 ? null : LINKS.get(JSON.parseObject(r.bodyText()).getString("linkID"));
            return link == null ? wrap(r.path.substring(1), LINK_UNKNOWN, "link unknown", null)
                    : answer(r, (game, body) -> encrypt(game[0], link.toJSONString()));
        });
    }

    /** A link that /deeplink/url/create made, or null. */
    static JSONObject link(String linkId) {
        return LINKS.get(linkId);
    }

    /** Makes the payload of a signed request; returns the wrapped answer. */
    interface Payload {
        Object make(String[] game, JSONObject body) throws Exception;
    }

    static JSONObject login(JSONObject account) {
        JSONObject result = (JSONObject) account.clone();
        String token = "tk" + account.getString("aid") + "x" + (TOKENS.size() + 1);
        TOKENS.put(token, account);
        result.put("noToken", token);
        // The game's privacy terms: plain layout (subType 3), the mail opt-in shown unticked.
        JSONObject privacy = new JSONObject();
        privacy.put("boxType", 1);
        privacy.put("subType", 3);
        privacy.put("version", PRIVACY_VERSION);
        privacy.put("isExist", PRIVACY_VERSION.equals(PRIVACY_SEEN.get(account.getString("aid"))));
        privacy.put("showMailAllow", 1);
        privacy.put("defaultMailAllow", 0);
        privacy.put("url_1", "https://terms.example/eula");
        privacy.put("url_2", "https://terms.example/privacy");
        com.alibaba.fastjson.JSONArray box = new com.alibaba.fastjson.JSONArray();
        box.add(privacy);
        result.put("box", box);
        return result;
    }

    /** The account of the request's sessionID header (a token handed out at a login), or null. */
    static JSONObject account(StubServer.Received r) {
        List<String> token = r.headers.get("Sessionid");
        return token == null ? null : account(token.get(0));
    }

    /** The account a login handed this token to, or null. */
    static JSONObject account(String token) {
        return TOKENS.get(token);
    }

    static StubServer.Answer answer(StubServer.Received r, Payload payload) {
        String path = r.path.substring(1);
        JSONObject body = r.body.length == 0 ? new JSONObject() : JSON.parseObject(r.bodyText());
        String[] game = GAMES.get(String.valueOf(body.get("gameID")));
        List<String> sign = r.headers.get("Nosdk-sign");
        if (game == null || sign == null || !sign.get(0).equals(hmac(game[0], r.bodyText()))) {
            return wrap(path, SIGN_ERROR, "sign error", null);
        }
        try {
            return wrap(path, 0, "success", payload.make(game, body));
        } catch (Exception e) {
            return wrap(path, 500, String.valueOf(e), null);
        }
    }

    static StubServer.Answer wrap(String path, int code, String description, Object payload) {
        JSONObject wrapper = new JSONObject();
        wrapper.put("a", path);
        wrapper.put("c", code);
        wrapper.put("d", description);
        wrapper.put("e", "");
        wrapper.put("t", System.currentTimeMillis());
        if (payload != null) {
            wrapper.put("r", payload);
        }
        return new StubServer.Answer(200, wrapper.toJSONString());
    }

    /** A deep-link payload as the SDK decrypts it: AES-128 with the game key, Base64, head and tail swapped. */
    static String encrypt(String gameKey, String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "AES"));
        String text = Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        int n = 8;
        return text.substring(text.length() - n) + text.substring(n, text.length() - n) + text.substring(0, n);
    }

    static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
