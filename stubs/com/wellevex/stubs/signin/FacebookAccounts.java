/*
 * The account side of the Facebook login and Graph stand-ins (sign-in is a service that is not rebuilt, and the
 * Graph API cannot be had here): the Facebook user signed in on this device (none: login fails), the users the
 * stand-in Graph knows (that user and the friends given with it), the permissions each user granted this app, and
 * the tokens issued (valid 60 days), and the game requests the Facebook app sent. graph() answers a Graph request
 * from them.
 */
package com.wellevex.stubs.signin;

import android.os.Bundle;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class FacebookAccounts {
    private static final long DAYS_60 = 60L * 24 * 3600_000L;

    /** The Facebook user signed in on this device; null: none. */
    public static User device;
    private static final Map<String, Set<String>> grants = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    /** Graph objects made for the app by their ids (game requests), which GET answers and DELETE removes. */
    public static final Map<String, JSONObject> objects = new HashMap<>();

    private FacebookAccounts() {
    }

    public static final class User {
        public final String id;
        public final String name;
        public final String firstName;
        public final String lastName;
        public final String email;
        public final String pictureUrl;
        public final List<User> friends = new ArrayList<>();

        public User(String id, String firstName, String lastName, String email, String pictureUrl, User... friends) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.name = firstName + " " + lastName;
            this.email = email;
            this.pictureUrl = pictureUrl;
            this.friends.addAll(Arrays.asList(friends));
        }
    }

    public static void reset() {
        device = null;
        grants.clear();
        tokens.clear();
        objects.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    /** The user gives this app access (the login screen). */
    public static void authorize(String userId) {
        if (!grants.containsKey(userId)) grants.put(userId, new LinkedHashSet<>());
    }

    /** The user removes this app from their account. */
    public static void revoke(String userId) {
        grants.remove(userId);
    }

    public static boolean authorizes(String userId) {
        return grants.containsKey(userId);
    }

    public static Set<String> granted(String userId) {
        Set<String> g = grants.get(userId);
        return g == null ? new LinkedHashSet<>() : new LinkedHashSet<>(g);
    }

    /** A new token for the user with these permissions, which the user grants from now on. */
    public static AccessToken issue(String userId, Collection<String> permissions) {
        authorize(userId);
        grants.get(userId).addAll(permissions);
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        Date expires = new Date(System.currentTimeMillis() + DAYS_60);
        return new AccessToken(token, userId, grants.get(userId), expires, expires);
    }

    /** A Graph request's answer: {JSONObject, null} or {null, FacebookRequestError}. */
    public static Object[] graph(AccessToken token, HttpMethod method, String path, Bundle params) {
        String userId = token == null ? null : tokens.get(token.getToken());
        if (userId == null) return error(190, 0, "Invalid OAuth access token.");
        if (!authorizes(userId)) return error(190, 458, "The user has not authorized application.");
        if (token.isExpired()) return error(190, 463, "Session has expired.");
        User me = find(userId);
        if (me == null) return error(100, 0, "Unknown user " + userId);
        String p = path.startsWith("/") ? path.substring(1) : path;
        try {
            if (method == HttpMethod.DELETE) {
                if (objects.remove(p) == null) return error(100, 0, "Unknown object " + p);
                return ok(new JSONObject().put("success", true));
            }
            if (p.equals("me") || p.equals(userId)) return ok(user(me, params.getString("fields", "id,name"), userId));
            if (p.equals("me/permissions")) {
                JSONArray data = new JSONArray();
                for (String g : granted(userId)) data.put(new JSONObject().put("permission", g).put("status", "granted"));
                return ok(new JSONObject().put("data", data));
            }
            if (p.equals("me/friends")) return ok(friends(me, params, userId));
            if (objects.containsKey(p)) return ok(objects.get(p));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return error(803, 0, "Unknown path components: /" + p);
    }

    /** The Facebook app sent a game request (content as GameRequestContent.toBundle) from the device's user to [to]. */
    public static void keepRequest(String id, Bundle content, List<String> to) {
        try {
            JSONArray recipients = new JSONArray();
            for (String t : to) recipients.put(new JSONObject().put("id", t));
            JSONObject from = device == null ? null : new JSONObject().put("id", device.id).put("name", device.name);
            objects.put(id, new JSONObject().put("id", id).put("message", content.getString("message"))
                    .put("data", content.getString("data")).put("from", from).put("to", recipients));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject friends(User me, Bundle params, String userId) throws JSONException {
        List<User> all = granted(userId).contains("user_friends") ? me.friends : new ArrayList<>();
        int limit = Integer.parseInt(params.getString("limit", "25"));
        String after = params.getString("after");
        int from = after == null ? 0 : Integer.parseInt(new String(Base64.decode(after, Base64.NO_WRAP), StandardCharsets.UTF_8));
        int to = Math.min(all.size(), from + limit);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) data.put(user(all.get(i), params.getString("fields", "id,name"), userId));
        JSONObject paging = new JSONObject().put("cursors", new JSONObject()
                .put("before", cursor(from)).put("after", cursor(to)));
        if (to < all.size()) paging.put("next", "https://graph.facebook.com/me/friends?limit=" + limit + "&after=" + cursor(to));
        return new JSONObject().put("data", data).put("paging", paging).put("summary", new JSONObject().put("total_count", all.size()));
    }

    private static JSONObject user(User u, String fields, String viewer) throws JSONException {
        JSONObject o = new JSONObject();
        for (String f : fields.split(",")) {
            String name = f.trim().split("[.{]")[0];
            switch (name) {
                case "id": o.put("id", u.id); break;
                case "name": o.put("name", u.name); break;
                case "first_name": o.put("first_name", u.firstName); break;
                case "last_name": o.put("last_name", u.lastName); break;
                case "email":
                    if (u.id.equals(viewer) && granted(viewer).contains("email")) o.put("email", u.email);
                    break;
                case "picture":
                    o.put("picture", new JSONObject().put("data", new JSONObject().put("url", u.pictureUrl)));
                    break;
                default:
            }
        }
        return o;
    }

    private static User find(String id) {
        if (device == null) return null;
        if (device.id.equals(id)) return device;
        for (User f : device.friends) if (f.id.equals(id)) return f;
        return null;
    }

    private static String cursor(int i) {
        return Base64.encodeToString(String.valueOf(i).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static Object[] ok(JSONObject json) {
        return new Object[]{json, null};
    }

    private static Object[] error(int code, int sub, String message) {
        return new Object[]{null, new FacebookRequestError(code, sub, message)};
    }
}
