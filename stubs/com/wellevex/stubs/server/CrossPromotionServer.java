/*
 * Stand-in for the cross-promotion ad server (crosspromotion/constant/ApiUrl.kt, a game's server): /access/ads/get
 * hands out one ad of the type asked for, /access/ads/set takes an ad action. Every answer is made from the request:
 * the ad's ids follow the asking game and the type, its images are this server's own /img/ pictures, and its H5
 * pages are /cps/ pages that call the app through the JS bridge. A request without its fields, or whose Nosdk-Sign is
 * not signed with its game's key as NosdkRoutes registered it, is answered with code 1 and why (Routes.refused).
 */
package com.wellevex.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

final class CrossPromotionServer {

    private CrossPromotionServer() {
    }

    static void install(StubServer server) {
        server.route("/access/ads/get", r -> json(() -> answer(r, "/access/ads/get", "gameID", "type", "needIcon",
                "udid", "time")));
        server.route("/access/ads/set", r -> json(() -> answer(r, "/access/ads/set", "gameID", "type", "adsID",
                "targetGameID", "actionType", "time")));
        // The H5 pages: "download" asks the app to open the store page of the game the page shows.
        server.route("/cps/", r -> new StubServer.Answer(200, page(r).getBytes(StandardCharsets.UTF_8),
                "text/html; charset=utf-8"));
    }

    private interface JsonAnswer {
        StubServer.Answer make() throws JSONException;
    }

    private static StubServer.Answer json(JsonAnswer answer) {
        try {
            return answer.make();
        } catch (JSONException e) {
            return new StubServer.Answer(400, "{\"c\":1,\"d\":" + Routes.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static StubServer.Answer answer(StubServer.Received r, String path, String... fields) throws JSONException {
        JSONObject body = Routes.jsonBody(r);
        String refused = Routes.refused(r, body, fields);
        if (refused != null) {
            return reply(path, 1, refused, null);
        }
        if (path.endsWith("/set")) {
            return reply(path, 0, "", new JSONObject().put("adsID", body.getInt("adsID"))
                    .put("actionType", body.getInt("actionType")));
        }
        int type = body.getInt("type");
        if (type < 1 || type > 3) {
            // An answer without "r": the app reads it as "no ad source".
            return reply(path, 0, "no ad of type " + type, null);
        }
        return reply(path, 0, "", ad("http://" + r.headers.get("Host").get(0) + "/", body.getInt("gameID"), type,
                body.getBoolean("needIcon")));
    }

    /** One ad for the asking game: the promoted game is the next id, the ad id joins both with the type. */
    static JSONObject ad(String base, int gameId, int type, boolean needIcon) throws JSONException {
        int target = gameId + 1;
        JSONObject ad = new JSONObject()
                .put("planID", gameId * 10 + type)
                .put("targetGameID", target)
                .put("adsID", target * 100 + type)
                .put("type", type)
                .put("jumpType", 1)
                .put("jumpUrl", "com.example.game" + target)
                .put("jumpDeeplink", "game" + target + "://open")
                .put("targetIcon", needIcon ? base + "img/64x64/ffaa00.png" : "");
        if (type == 3) {
            return ad.put("adsUrl", base + "cps/h5?gameId=" + gameId);
        }
        if (type == 1) {
            JSONObject frame = new JSONObject()
                    .put("containerWidth", 600).put("containerHeight", 520)
                    .put("backgroundWidth", 600).put("backgroundHeight", 520)
                    .put("adWidth", 560).put("adHeight", 315).put("adMarginTop", 20)
                    .put("functionAreaButtonWidth", 200).put("functionAreaButtonHeight", 70)
                    .put("functionAreaButtonInterval", 40).put("functionAreaMarginTop", 40)
                    .put("closeButtonWidth", 48).put("closeButtonHeight", 48)
                    .put("closeButtonMarginTop", 8).put("closeButtonMarginEnd", 8);
            JSONObject template = new JSONObject()
                    .put("closeButton", base + "img/48x48/cc3333.png")
                    .put("downloadButton", base + "img/200x70/33aa33.png")
                    .put("frame", base + "img/600x520/202040.png")
                    .put("moreGamesButton", base + "img/200x70/3366cc.png")
                    .put("moreGamesUrl", base + "cps/more-games")
                    .put("framePosition", frame.toString());
            ad.put("adsType", 1)
                    .put("adsUrl", base + "img/560x315/" + String.format("%06x", (target * 0x2468ac) & 0xffffff) + ".png")
                    .put("adsStyle", 1)
                    .put("closeDelay", 3)
                    .put("needCountdown", 1)
                    .put("template", template.toString());
        }
        return ad;
    }

    private static StubServer.Answer reply(String path, int code, String desc, JSONObject r) throws JSONException {
        JSONObject answer = new JSONObject().put("a", path).put("c", code).put("d", desc).put("e", "");
        if (r != null) answer.put("r", r);
        return new StubServer.Answer(200, answer.toString());
    }

    /** A page with one "Download" button for the game the query names (targetGameId, else the one after gameId). */
    private static String page(StubServer.Received r) {
        int target = 0;
        int gameId = 0;
        for (String pair : (r.query == null ? "" : r.query).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[1].matches("\\d{1,9}")) {
                if (kv[0].equals("targetGameId")) target = Integer.parseInt(kv[1]);
                if (kv[0].equals("gameId")) gameId = Integer.parseInt(kv[1]);
            }
        }
        if (target == 0) target = gameId + 1;
        String data = "{action: 'download', data: {targetGameId: " + target + ", jumpType: 1, jumpUrl: 'com.example.game"
                + target + "'}}";
        return "<!DOCTYPE html><html><body style=\"background:#203040;color:#fff;text-align:center\">"
                + "<h2>Game " + target + "</h2>"
                + "<button style=\"font-size:24px\" onclick=\"WebViewJavascriptBridge.callHandler('callNativeFromWeb', "
                + data + ")\">Download</button></body></html>";
    }
}
