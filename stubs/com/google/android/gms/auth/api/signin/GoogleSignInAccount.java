/*
 * Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth; sign-in is a service that is not
 * rebuilt): the signed-in account, read from the JSON the stand-in sign-in screen answers with
 * (com.wellevex.stubs.signin.GoogleAccounts). Expired once its ID token's hour is over.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final JSONObject json;

    GoogleSignInAccount(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getId() {
        return json.optString("id");
    }

    public String getIdToken() {
        return json.optString("idToken", null);
    }

    public String getEmail() {
        return json.optString("email", null);
    }

    public String getDisplayName() {
        return json.optString("displayName", null);
    }

    public Uri getPhotoUrl() {
        String url = json.optString("photoUrl", "");
        return url.isEmpty() ? null : Uri.parse(url);
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= json.optLong("expiresAt");
    }

    String toJson() {
        return json.toString();
    }
}
