/*
 * Stand-in for the own-account server (EnvApiManager.wellevexLoginBaseUrl + /account_v2/public/api/...) and for the
 * reCAPTCHA page that CaptchaHelper loads (a sign-in service). Accounts, age groups, reset codes and contact mails are
 * kept in memory. Answers are {"status": 200 | error code, "msg", "data"}; the error codes are those that the
 * platform's ErrorMessages knows (212 registered, 213 no account, 214 wrong password, 220 wrong code, 232 old
 * password). The mail that would carry a reset code is kept in a mailbox that GET /stub/mailbox?to=<mail> reads.
 * Requests come from a game's app registered with registerApp (com.wellevex.platform.APP_ID and APP_SECRET) and carry
 * the sign made with its secret, as BaseModel signs; others get status 401 (the age save after a register and the
 * nosdk's game contact-us carry neither).
 */
package com.wellevex.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer {

    private static final String API = "/account_v2/public/api/";
    /** The games' apps: app id to the secret their requests are signed with. */
    private static final Map<String, String> APPS = new ConcurrentHashMap<>();

    private static final class Account {
        final String id;
        String password;
        String age;
        int ageType = -1;

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> resetCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mailbox = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Registers a game's app on the account server (a later call gives the app another secret). */
    public static void registerApp(String appId, String secret) {
        APPS.put(appId, secret);
    }

    static void install(StubServer server) {
        AccountServer s = new AccountServer();
        server.route(API, s::api);
        server.route("/account_v2/public/recaptcha", r -> captchaPage());
        server.route("/stub/mailbox", s::mailbox);
    }

    private StubServer.Answer api(StubServer.Received r) throws java.io.IOException {
        JSONObject p;
        try {
            p = new JSONObject(r.bodyText().isEmpty() ? "{}" : r.bodyText());
        } catch (JSONException e) {
            return answer(400, "bad body", null);
        }
        String path = r.path.substring(API.length());
        boolean unsigned = path.equals("v1/account/age/save") || path.equals("v1/game/contact/us");
        if (!unsigned && !signed(p)) return answer(401, "unknown app or wrong sign", null);
        String mail = p.has("user_name") ? p.optString("user_name") : p.optString("mail");
        Account account = accounts.get(mail);
        switch (path) {
            case "v1/account/init/info":
                return answer(200, "ok", obj("age_info", new JSONArray().put(obj("age", "Under 13", "type", 0))
                        .put(obj("age", "13-17", "type", 0)).put(obj("age", "18+", "type", 1))));
            case "v1/simple/register/mail":
                if (account != null) return answer(212, "registered", null);
                account = new Account(String.valueOf(100000 + accounts.size()), p.optString("password"));
                accounts.put(mail, account);
                return answer(200, "ok", user(account));
            case "v2/account/login/mail":
                if (account == null) return answer(213, "no account", null);
                if (!account.password.equals(p.optString("password"))) return answer(214, "wrong password", null);
                return answer(200, "ok", user(account));
            case "v1/account/age/save":
                for (Account a : accounts.values()) {
                    if (a.id.equals(p.optString("GJVID"))) {
                        a.age = p.optString("age");
                        a.ageType = p.optInt("type");
                        return answer(200, "ok", obj("age", a.age));
                    }
                }
                return answer(213, "no account", null);
            case "v1/simple/reset/prepare":
                if (account == null) return answer(213, "no account", null);
                String code = String.format("%06d", random.nextInt(1000000));
                resetCodes.put(mail, code);
                mailbox.put(mail, code);
                return answer(200, "ok", null);
            case "v1/password/reset/check":
                if (!p.optString("code").equals(resetCodes.get(mail))) return answer(220, "wrong code", null);
                return answer(200, "ok", null);
            case "v1/password/reset/deal":
                if (account == null || !p.optString("code").equals(resetCodes.get(mail))) {
                    return answer(220, "wrong code", null);
                }
                if (account.password.equals(p.optString("new_password"))) return answer(232, "old password", null);
                account.password = p.optString("new_password");
                resetCodes.remove(mail);
                return answer(200, "ok", null);
            case "v1/contact/us":
            case "v1/game/contact/us": // the nosdk's contact-us mail
                if (mail.isEmpty() || p.optString("content").isEmpty()) return answer(400, "mail and content needed", null);
                mailbox.put("contact:" + mail, p.optString("content"));
                return answer(200, "ok", null);
            default:
                return answer(404, "no such path", null);
        }
    }

    /** The sign is the MD5 of the other fields' values in key order, each followed by "|", then the app's secret. */
    private static boolean signed(JSONObject p) {
        String secret = APPS.get(p.optString("app_id"));
        if (secret == null) return false;
        Map<String, Object> fields = new TreeMap<>();
        for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("sign")) fields.put(key, p.opt(key));
        }
        StringBuilder text = new StringBuilder();
        for (Object value : fields.values()) text.append(value).append('|');
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.append(secret).toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5)).equals(p.optString("sign"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page that gives the token: it sends the WebView to omnisdk://...?captcha-token=, as reCAPTCHA would. */
    private static StubServer.Answer captchaPage() {
        String target = "omnisdk://recaptcha?captcha-token=" + UUID.randomUUID();
        String html = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + target + "\"></head>"
                + "<body><a href=\"" + target + "\">continue</a></body></html>";
        return new StubServer.Answer(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private StubServer.Answer mailbox(StubServer.Received r) {
        String to = r.query == null ? "" : java.net.URLDecoder.decode(r.query.replaceFirst("^to=", ""),
                StandardCharsets.UTF_8);
        String mail = mailbox.get(to);
        return mail == null ? answer(404, "no mail", null) : answer(200, "ok", obj("text", mail));
    }

    private static JSONObject user(Account account) {
        return obj("global_jv_id", account.id, "jv_code", UUID.randomUUID().toString());
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static StubServer.Answer answer(int status, String msg, JSONObject data) {
        JSONObject json = data == null ? obj("status", status, "msg", msg) : obj("status", status, "msg", msg, "data", data);
        return new StubServer.Answer(200, json.toString());
    }
}
