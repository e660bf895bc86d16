/*
 * Stand-in for the ad SDK's server (EnvApiManager.omniSdkBaseUrl; paths in ad/net/ApiUrl.kt), part of StubServer.
 * A game is registered with its key and what the server holds for it: its ad config, the user ad value lists and
 * the multi-placement ids per mediation, the segments per account and its house ads. A request must carry
 * Nosdk-Sign = HMAC-SHA256(game key, body) for the body's gameID; the answer is wrapped as the SDK reads it
 * ({"a": path, "c": code, "d": description, "r": payload}).
 */
package com.wellevex.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AdRoutes {

    /** Code of a request whose signature does not match, or whose game is unknown. */
    public static final int SIGN_ERROR = 10002;
    /** Code of a user ad value request for which the server holds no record. */
    public static final int NO_RECORD = 220000;

    private static final Map<String, Game> GAMES = new ConcurrentHashMap<>();

    /** What the server holds for one game; JSON texts, as the server stores them. */
    public static final class Game {
        final String key;
        volatile String adConfig = "{}";
        volatile String houseAds = "{\"defaultAdsSwitch\":0}";
        final Map<String, String> userAdValues = new ConcurrentHashMap<>();
        final Map<String, String> placementIds = new ConcurrentHashMap<>();
        final Map<String, String> segments = new ConcurrentHashMap<>();

        Game(String key) {
            this.key = key;
        }

        /** The ad config ({"mediationConf": {...}}). */
        public Game adConfig(String json) {
            adConfig = json;
            return this;
        }

        /** The ad units, highest value first, that tell a new user's value: [{"k": unit id, "v": value}]. */
        public Game userAdValue(String mediation, String jsonArray) {
            userAdValues.put(mediation, jsonArray);
            return this;
        }

        /** The placements loaded in place of each ad unit: {"unit id": ["placement id", ...]}. */
        public Game placementIds(String mediation, String json) {
            placementIds.put(mediation, json);
            return this;
        }

        /** An account's ad segments: {"segment key": "value"}. */
        public Game segments(String accountId, String json) {
            segments.put(accountId, json);
            return this;
        }

        /** The house ads: {"defaultAdsSwitch": 1, "version": "...", "data": {"unit id": {...}}}. */
        public Game houseAds(String json) {
            houseAds = json;
            return this;
        }
    }

    private AdRoutes() {
    }

    /** Registers a game by its id and key, holding nothing yet (what was held for that id before is dropped). */
    public static Game game(String gameId, String gameKey) {
        Game game = new Game(gameKey);
        GAMES.put(gameId, game);
        return game;
    }

    static void install(StubServer server) {
        server.route("/ads/config", r -> answer(r, (game, body) -> JSON.parseObject(game.adConfig)));
        server.route("/ads/advalue/init", r -> answer(r, (game, body) -> {
            String list = game.userAdValues.get(body.getString("mediation"));
            return list == null ? null : new JSONObject().fluentPut("adValue", JSON.parseArray(list));
        }));
        server.route("/ads/placement/ids", r -> answer(r, (game, body) -> {
            String ids = game.placementIds.get(body.getString("mediation"));
            return ids == null ? new JSONObject() : new JSONObject().fluentPut("placementIDs", ids);
        }));
        server.route("/ads/segments", r -> answer(r, (game, body) -> new JSONObject()
                .fluentPut("segments", JSON.parseObject(game.segments.getOrDefault(body.getString("aid"), "{}")))));
        server.route("/ads/default/config", r -> answer(r, (game, body) -> JSON.parseObject(game.houseAds)));
    }

    /** A null payload is the server's "no record". */
    private static StubServer.Answer answer(StubServer.Received r, BiFunction<Game, JSONObject, JSONObject> payload) {
        String path = r.path.substring(1);
        JSONObject body = r.body.length == 0 ? new JSONObject() : JSON.parseObject(r.bodyText());
        Game game = GAMES.get(String.valueOf(body.get("gameID")));
        List<String> sign = r.headers.get("Nosdk-sign");
        if (game == null || sign == null || !sign.get(0).equals(hmac(game.key, r.bodyText()))) {
            return wrap(path, SIGN_ERROR, "sign error", null);
        }
        JSONObject made = payload.apply(game, body);
        return made == null ? wrap(path, NO_RECORD, "record not exist", null) : wrap(path, 0, "success", made);
    }

    private static StubServer.Answer wrap(String path, int code, String description, JSONObject payload) {
        JSONObject wrapper = new JSONObject().fluentPut("a", path).fluentPut("c", code).fluentPut("d", description);
        if (payload != null) {
            wrapper.put("r", payload);
        }
        return new StubServer.Answer(200, wrapper.toJSONString());
    }

    private static String hmac(String key, String data) {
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
