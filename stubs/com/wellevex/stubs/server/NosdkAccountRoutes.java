/*
 * Stand-in for the nosdk SDK server's account, privacy, transfer and order paths that the managers call, part of
 * StubServer (the game, the signature and the answer's wrapping as in NosdkRoutes). A request that needs a login
 * names its account by the sessionID header (a token that NosdkRoutes handed out); what it changes stays with that
 * account: linked channels, age, allow-sell and mail flags, the privacy box seen, transfer codes (each used once),
 * orders. A channel's user is the sdkUid sent, or for Google the subject of the ID token sent as sessionID (Google's
 * sign-in sends no user id). Goods map to store products by
 * their id ("goods_<goodsID>", group "group_<goodsID>"); an order ships once, when its payment is verified with a
 * store receipt; a report of a cancelled or failed payment marks it so.
 */
package com.wellevex.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class NosdkAccountRoutes {

    /** Codes the SDK reads: an order already shipped, an order the server doesn't know, a transfer code unknown. */
    static final int ORDER_SHIPPED = 310001;
    static final int ORDER_UNKNOWN = 310002;
    static final int TRANSFER_CODE_UNKNOWN = 20010;

    private static final Map<String, JSONObject> CHANNEL_ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> TRANSFER_CODES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_AID = new AtomicInteger(200000);
    private static final AtomicInteger NEXT_CODE = new AtomicInteger(1);
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Order states as the SDK reads them (constants/OrderStatus). */
    private static final int INIT = 1;
    private static final int SHIPPED = 5;
    private static final int CANCELLED = 8;
    private static final int ABNORMAL = 9;
    /** ChannelType.LOGIN_GOOGLE_PLAY. */
    private static final int GOOGLE = 5;

    private NosdkAccountRoutes() {
    }

    /** The answer of a request with a login; without one the SDK gets TOKEN_INVALID. */
    interface AccountPayload {
        Object make(JSONObject account, JSONObject body) throws Exception;
    }

    private static void loggedIn(StubServer server, String path, AccountPayload payload) {
        server.route(path, r -> {
            JSONObject account = NosdkRoutes.account(r);
            if (account == null) {
                return NosdkRoutes.wrap(path.substring(1), NosdkRoutes.TOKEN_INVALID, "token invalid", null);
            }
            return NosdkRoutes.answer(r, (game, body) -> payload.make(account, body));
        });
    }

    private static JSONObject body(StubServer.Received r) {
        return r.body.length == 0 ? new JSONObject() : JSON.parseObject(r.bodyText());
    }

    private static JSONArray channels(JSONObject account) {
        JSONArray channels = account.getJSONArray("channels");
        if (channels == null) {
            channels = new JSONArray();
            account.put("channels", channels);
        }
        return channels;
    }

    private static JSONObject link(JSONObject account, int channelId, String userId) {
        JSONObject channel = new JSONObject();
        channel.put("channelID", channelId);
        channel.put("platform", "ANDROID");
        channel.put("sdkUid", userId);
        channel.put("userName", userId);
        channels(account).add(channel);
        return channel;
    }

    /** The channel's user id: sdkUid, or for Google the subject ("sub") of the ID token in sessionID (else null). */
    private static String channelUser(JSONObject body) {
        if (body.getIntValue("channelID") != GOOGLE) {
            return body.getString("sdkUid");
        }
        String[] token = String.valueOf(body.get("sessionID")).split("\\.");
        return token.length < 2 ? null
                : JSON.parseObject(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8)).getString("sub");
    }

    static void install(StubServer server) {
        // A channel's user signs in: the account linked to that user, or a new one.
        server.route("/login/token/auth", r -> NosdkRoutes.answer(r, (game, body) -> {
            String user = channelUser(body);
            if (user == null) {
                throw new IllegalArgumentException("no Google user in the ID token");
            }
            String key = body.get("gameID") + "/" + body.getIntValue("channelID") + "/" + user;
            JSONObject account = CHANNEL_ACCOUNTS.computeIfAbsent(key, k -> {
                JSONObject a = new JSONObject();
                a.put("aid", String.valueOf(NEXT_AID.getAndIncrement()));
                a.put("gid", "g" + a.getString("aid"));
                a.put("uname", "Player" + a.getString("aid"));
                link(a, body.getIntValue("channelID"), user);
                return a;
            });
            return NosdkRoutes.login(account);
        }));
        loggedIn(server, "/login/account/info", (account, body) -> {
            JSONObject answer = new JSONObject();
            answer.put("channels", channels(account));
            return answer;
        });
        server.route("/login/account/bind", r -> {
            JSONObject account = NosdkRoutes.account(r);
            JSONObject body = body(r);
            String user = channelUser(body);
            String key = body.get("gameID") + "/" + body.getIntValue("channelID") + "/" + user;
            JSONObject owner = CHANNEL_ACCOUNTS.get(key);
            if (account != null && owner != null && owner != account) {
                return NosdkRoutes.wrap("login/account/bind", 2, "the channel user has another account", null);
            }
            return account == null ? NosdkRoutes.wrap("login/account/bind", NosdkRoutes.TOKEN_INVALID, "token invalid", null)
                    : NosdkRoutes.answer(r, (game, b) -> {
                        CHANNEL_ACCOUNTS.put(key, account);
                        return link(account, b.getIntValue("channelID"), user);
                    });
        });

        // Privacy and age: what the account set last.
        loggedIn(server, "/login/save/userInfo", (account, body) -> {
            account.put("mail", body.getString("mail"));
            return new JSONObject();
        });
        loggedIn(server, "/login/save/ageinfo", (account, body) -> {
            account.put("age", body.getString("age"));
            account.put("ageType", body.getIntValue("type"));
            return new JSONObject();
        });
        loggedIn(server, "/login/query/age", (account, body) -> {
            JSONObject answer = new JSONObject();
            answer.put("isAdult", account.getIntValue("ageType") == 2);
            answer.put("age", account.getString("age"));
            return answer;
        });
        loggedIn(server, "/login/save/box", (account, body) -> {
            if (body.getIntValue("boxType") == 1) {
                NosdkRoutes.PRIVACY_SEEN.put(account.getString("aid"), body.getString("version"));
            }
            if (body.containsKey("allowSell")) {
                account.put("allowSell", body.getIntValue("allowSell"));
            }
            return new JSONObject();
        });
        loggedIn(server, "/login/set/allowSell", (account, body) -> {
            account.put("allowSell", body.getIntValue("allowSell"));
            return new JSONObject();
        });
        loggedIn(server, "/login/get/allowSell", (account, body) -> {
            JSONObject answer = new JSONObject();
            answer.put("allowSell", account.getIntValue("allowSell"));
            return answer;
        });
        loggedIn(server, "/login/get/allowMail", (account, body) -> {
            JSONObject answer = new JSONObject();
            answer.put("allowMail", account.getString("mail") == null ? 0 : 1);
            return answer;
        });
        loggedIn(server, "/login/custom/info", (account, body) -> {
            JSONObject answer = new JSONObject();
            answer.put("doNotSell", account.getIntValue("allowSell") == 2 ? 1 : 0);
            answer.put("optOut", account.getIntValue("allowSell") == 2 ? 1 : 0);
            return answer;
        });
        loggedIn(server, "/login/web/authTokenGet", (account, body) -> {
            JSONObject answer = new JSONObject();
            answer.put("webAuthToken", "wat-" + account.getString("aid") + "-" + body.getString("flag"));
            return answer;
        });
        // The country the player's language names (the stand-in has no address book of IPs).
        server.route("/geo/ip/detail", r -> NosdkRoutes.answer(r, (game, body) -> {
            String lang = String.valueOf(body.getOrDefault("sysLang", ""));
            JSONObject answer = new JSONObject();
            String[] parts = lang.split("[-_]");
            answer.put("country", parts.length > 1 ? parts[1].toUpperCase(Locale.US) : "");
            answer.put("city", "");
            answer.put("subdivision", "");
            return answer;
        }));
        // The game's published announcements in the language and of the type asked for.
        server.route("/anouncement/get/list", r -> NosdkRoutes.answer(r, (game, body) -> {
            JSONArray list = new JSONArray();
            for (JSONObject announcement : NosdkRoutes.announcements(String.valueOf(body.get("gameID")))) {
                if (String.valueOf(announcement.get("lang")).equals(body.getString("lang"))
                        && announcement.getIntValue("type") == body.getIntValue("type")) {
                    list.add(announcement);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("lang", body.getString("lang"));
            answer.put("type", body.get("type"));
            answer.put("list", list);
            return answer;
        }));

        // A chat channel's token: a digest of the channel, the user and the role.
        for (String path : new String[]{"/chat/agora/token", "/chat/yunxin/token"}) {
            server.route(path, r -> NosdkRoutes.answer(r, (game, body) -> {
                JSONObject answer = new JSONObject();
                answer.put("token", NosdkRoutes.hmac(game[0], path + "|" + body.getString("channelName") + "|"
                        + body.getString("uid") + "|" + body.getString("role")));
                return answer;
            }));
        }
        // File upload: a signed address to PUT the file to, which then gives it back.
        loggedIn(server, "/deeplink/presign/put", (account, body) -> {
            String name = account.getString("aid") + "/" + (FILES.size() + 1) + "." + body.getString("filePattern");
            JSONObject answer = new JSONObject();
            answer.put("putURL", server.baseUrl() + "files/" + name);
            answer.put("downloadURL", server.baseUrl() + "files/" + name);
            return answer;
        });
        server.route("/files/", r -> {
            if ("PUT".equals(r.method)) {
                FILES.put(r.path, r.body);
                return new StubServer.Answer(200, "");
            }
            byte[] file = FILES.get(r.path);
            return file == null ? new StubServer.Answer(404, "") : new StubServer.Answer(200, file, "application/octet-stream");
        });

        // Transfer: a code moves the account to another device, once (a login or a transfer uses it up).
        loggedIn(server, "/login/transfer/code", (account, body) -> {
            String code = "T" + account.getString("aid") + NEXT_CODE.getAndIncrement();
            TRANSFER_CODES.put(code, account);
            JSONObject answer = new JSONObject();
            answer.put("transferCode", code);
            return answer;
        });
        server.route("/login/transfer/login", r -> {
            JSONObject account = TRANSFER_CODES.get(String.valueOf(body(r).get("transferCode")));
            return account == null ? NosdkRoutes.wrap("login/transfer/login", TRANSFER_CODE_UNKNOWN, "transfer code unknown", null)
                    : NosdkRoutes.answer(r, (game, body) -> {
                        TRANSFER_CODES.remove(body.getString("transferCode"));
                        return NosdkRoutes.login(account);
                    });
        });
        server.route("/login/transfer/account", r -> {
            JSONObject account = TRANSFER_CODES.get(String.valueOf(body(r).get("transferCode")));
            return account == null ? NosdkRoutes.wrap("login/transfer/account", TRANSFER_CODE_UNKNOWN, "transfer code unknown", null)
                    : NosdkRoutes.answer(r, (game, body) -> {
                        TRANSFER_CODES.remove(body.getString("transferCode"));
                        JSONObject answer = new JSONObject();
                        answer.put("aid", account.getString("aid"));
                        return answer;
                    });
        });

        // Goods, orders and their verification.
        loggedIn(server, "/payment/product/list", (account, body) -> goods(body));
        loggedIn(server, "/payment/subProduct/list", (account, body) -> goods(body));
        // Web pay is open where the game's init config opens it.
        server.route("/login/webpay/check", r -> NosdkRoutes.account(r) == null
                ? NosdkRoutes.wrap("login/webpay/check", NosdkRoutes.TOKEN_INVALID, "token invalid", null)
                : NosdkRoutes.answer(r, (game, body) -> {
                    JSONObject webPay = JSON.parseObject(game[1]).getJSONObject("webPay");
                    JSONObject answer = new JSONObject();
                    answer.put("isOpen", webPay != null && webPay.getBooleanValue("isOpen"));
                    return answer;
                }));
        loggedIn(server, "/payment/create/order", (account, body) -> order(account, body));
        loggedIn(server, "/payment/create/subOrder", (account, body) -> order(account, body));
        server.route("/payment/verify/order", NosdkAccountRoutes::verify);
        server.route("/payment/verify/subOrder", NosdkAccountRoutes::verify);
        loggedIn(server, "/payment/last/order", (account, body) -> {
            JSONObject last = null;
            for (JSONObject order : ORDERS.values()) {
                if (order.getString("aid").equals(account.getString("aid"))
                        && order.getLongValue("goodsID") == body.getLongValue("goodsID")
                        && (last == null || order.getLongValue("time") >= last.getLongValue("time"))) {
                    last = order;
                }
            }
            JSONArray orders = new JSONArray();
            if (last != null) {
                orders.add(last);
            }
            JSONObject answer = new JSONObject();
            answer.put("order", orders);
            return answer;
        });
    }

    private static JSONObject goods(JSONObject body) {
        JSONArray list = new JSONArray();
        JSONArray ids = body.getJSONArray("goodsID");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject goods = new JSONObject();
            goods.put("goodsID", ids.getLongValue(i));
            goods.put("productID", "goods_" + ids.getLongValue(i));
            goods.put("groupID", "group_" + ids.getLongValue(i));
            list.add(goods);
        }
        JSONObject answer = new JSONObject();
        answer.put("data", list);
        return answer;
    }

    private static JSONObject order(JSONObject account, JSONObject body) {
        String sn = "SN" + (ORDERS.size() + 1001);
        JSONObject order = new JSONObject();
        order.put("sn", sn);
        order.put("aid", account.getString("aid"));
        order.put("goodsID", body.getLongValue("goodsID"));
        order.put("productID", "goods_" + body.getLongValue("goodsID"));
        order.put("groupID", "group_" + body.getLongValue("goodsID"));
        order.put("channelID", body.getIntValue("channelID"));
        order.put("status", INIT);
        order.put("time", System.nanoTime());
        ORDERS.put(sn, order);
        JSONObject answer = (JSONObject) order.clone();
        answer.put("payMode", 0);
        answer.put("productIDs", new JSONArray(new ArrayList<>(List.of(order.getString("productID")))));
        return answer;
    }

    /**
     * A paid order with its store receipt ships once (code "0", "-202" consumed or not, "3" restored; a
     * subscription sends no code); asking again answers ORDER_SHIPPED. Code "2" reports a cancelled payment, "-201"
     * a pending one, the others a failed one.
     */
    private static StubServer.Answer verify(StubServer.Received r) {
        String path = r.path.substring(1);
        JSONObject account = NosdkRoutes.account(r);
        JSONObject body = body(r);
        JSONObject order = ORDERS.get(body.getString("sn"));
        if (account == null) {
            return NosdkRoutes.wrap(path, NosdkRoutes.TOKEN_INVALID, "token invalid", null);
        }
        if (order == null || !order.getString("aid").equals(account.getString("aid"))) {
            return NosdkRoutes.wrap(path, ORDER_UNKNOWN, "order unknown", null);
        }
        if (order.getIntValue("status") == SHIPPED) {
            return NosdkRoutes.wrap(path, ORDER_SHIPPED, "order has shipped", null);
        }
        String code = body.getString("code");
        boolean paid = code == null || "0".equals(code) || "-202".equals(code) || "3".equals(code);
        String receipt = body.getString("token");
        if (paid && (receipt == null || receipt.isEmpty())) {
            return NosdkRoutes.wrap(path, 310003, "no store receipt", null);
        }
        return NosdkRoutes.answer(r, (game, b) -> {
            if (paid) {
                order.put("status", SHIPPED);
                order.put("channelOrderID", b.getString("channelOrderID"));
            } else if (!"-201".equals(code)) {
                order.put("status", "2".equals(code) ? CANCELLED : ABNORMAL);
            }
            return new JSONObject();
        });
    }
}
