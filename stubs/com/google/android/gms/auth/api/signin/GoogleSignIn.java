/*
 * Stand-in for Google sign-in's GoogleSignIn (play-services-auth; sign-in is a service that is not rebuilt): the
 * client, the account this app signed in with last, and the sign-in screen's answer (a cancelled screen fails with
 * SIGN_IN_CANCELLED).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.wellevex.stubs.signin.GoogleAccounts;

import org.json.JSONException;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * The context is not used here, since the account comes from the stub's own store, and stored
     * JSON that does not parse gives null.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String json = GoogleAccounts.last();
        try {
            return json == null ? null : new GoogleSignInAccount(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(GoogleAccounts.EXTRA_ACCOUNT);
        if (json == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        return remember(json);
    }

    static Task<GoogleSignInAccount> remember(String json) {
        try {
            GoogleSignInAccount account = new GoogleSignInAccount(json);
            GoogleAccounts.remember(json);
            return Tasks.forResult(account);
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        }
    }
}
