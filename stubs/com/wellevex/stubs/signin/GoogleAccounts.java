/*
 * The account side of the Google sign-in stand-ins (sign-in is a service that is not rebuilt here): the Google
 * account on this device that the user picks on a sign-in screen (none: the user backs out), the sign-in screen
 * itself, the ID tokens it issues (unsigned JWTs for the requested server client id, valid one hour), and the
 * account this app signed in with last.
 */
package com.wellevex.stubs.signin;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleAccounts {
    public static final String ACTION_SIGN_IN = "com.wellevex.stubs.signin.GOOGLE_SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ACCOUNT = "googleAccount";
    private static final long HOUR = 3600_000L;

    /** The account the user picks on a sign-in screen; null: the user backs out. */
    public static Account device;
    private static String last;

    private GoogleAccounts() {
    }

    public static final class Account {
        public final String id;
        public final String email;
        public final String displayName;
        public final String photoUrl;

        public Account(String id, String email, String displayName, String photoUrl) {
            this.id = id;
            this.email = email;
            this.displayName = displayName;
            this.photoUrl = photoUrl;
        }
    }

    /** The sign-in screen opened with a sign-in intent: its result data, or null when the user backs out. */
    public static Intent signInResult(Intent request) {
        if (device == null) return null;
        JSONObject o = new JSONObject();
        try {
            o.put("id", device.id).put("displayName", device.displayName).put("photoUrl", device.photoUrl)
                    .put("aud", request.getStringExtra(EXTRA_CLIENT_ID));
            if (request.getBooleanExtra(EXTRA_EMAIL, false)) o.put("email", device.email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Intent().putExtra(EXTRA_ACCOUNT, refresh(o.toString()));
    }

    /** An ID token for the account, issued for the server client id. */
    public static String idToken(String clientId, Account a) {
        try {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                    .put("sub", a.id).put("email", a.email).put("name", a.displayName)
                    .put("exp", (System.currentTimeMillis() + HOUR) / 1000);
            return b64("{\"alg\":\"none\"}") + "." + b64(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account JSON with a new ID token and expiry. */
    public static String refresh(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Account a = new Account(o.optString("id"), o.optString("email"), o.optString("displayName"), null);
            return o.put("idToken", idToken(o.optString("aud"), a))
                    .put("expiresAt", System.currentTimeMillis() + HOUR).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String last() {
        return last;
    }

    public static void remember(String json) {
        last = json;
    }

    public static void forget() {
        last = null;
    }

    public static void reset() {
        device = null;
        last = null;
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
