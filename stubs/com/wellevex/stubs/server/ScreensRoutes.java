/*
 * Stand-in for the nosdk SDK server's paths that the nosdk screens call, part of StubServer (the game, the signature
 * and the answer's wrapping as in NosdkRoutes):
 *   /link/<game>/<linkID>   the page a deep link opens in a browser: it notes the browser's user agent for the link
 *   /deeplink/url/match     the link last opened by a browser with the request's userAgent (encrypted as /info)
 *   /recommend/games/list   the catalogue's other games than the requesting one
 *   /login/get/pin          a PIN made from the request's sessionID
 */
package com.wellevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ScreensRoutes {

    /** The catalogue of games: id, name, package. */
    private static final String[][] GAMES = {
            {"1001", "Skip-Bo", "com.wellevex.skipbo"},
            {"1002", "Card Tower", "com.wellevex.cardtower"},
            {"1003", "Word Garden", "com.wellevex.wordgarden"},
    };

    private ScreensRoutes() {
    }

    static void install(StubServer server) {
        // The links each browser (by its user agent) opened last, kept by this server.
        Map<String, String> openedLinks = new ConcurrentHashMap<>();
        server.route("/link/", r -> {
            String[] parts = r.path.split("/");
            List<String> agent = r.headers.get("User-agent");
            if (parts.length >= 4 && agent != null) {
                openedLinks.put(agent.get(0), parts[3]);
            }
            return new StubServer.Answer(200, "<html><body>Open the game to go on.</body></html>");
        });
        server.route("/deeplink/url/match", r -> NosdkRoutes.answer(r, (game, body) -> {
            String linkId = openedLinks.get(body.getString("userAgent"));
            JSONObject link = linkId == null ? null : NosdkRoutes.link(linkId);
            return NosdkRoutes.encrypt(game[0], link == null ? "{}" : link.toJSONString());
        }));
        server.route("/recommend/games/list", r -> NosdkRoutes.answer(r, (game, body) -> {
            JSONArray games = new JSONArray();
            for (String[] g : GAMES) {
                if (!g[0].equals(String.valueOf(body.get("gameID")))) {
                    JSONObject item = new JSONObject();
                    item.put("gameID", Integer.parseInt(g[0]));
                    item.put("gameName", g[1]);
                    item.put("packageName", g[2]);
                    item.put("iconUrl", server.baseUrl() + "img/96x96/" + String.format("%06x", g[1].hashCode() & 0xffffff) + ".png");
                    games.add(item);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("gamesList", games);
            return answer;
        }));
        server.route("/login/get/pin", r -> {
            List<String> token = r.headers.get("Sessionid");
            if (token == null) {
                return NosdkRoutes.wrap("login/get/pin", NosdkRoutes.TOKEN_INVALID, "token invalid", null);
            }
            return NosdkRoutes.answer(r, (game, body) -> {
                JSONObject answer = new JSONObject();
                answer.put("pin", String.format("%06d", Math.floorMod(token.get(0).hashCode(), 1000000)));
                return answer;
            });
        });
    }
}
