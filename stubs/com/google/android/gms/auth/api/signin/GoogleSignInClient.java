/*
 * Stand-in for Google sign-in's GoogleSignInClient (play-services-auth; sign-in is a service that is not
 * rebuilt). Silent sign-in gives back the account this app signed in with before (SIGN_IN_REQUIRED when there is
 * none); the sign-in intent opens the stand-in sign-in screen; sign-out forgets the account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.wellevex.stubs.signin.GoogleAccounts;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleAccounts.ACTION_SIGN_IN).putExtra(GoogleAccounts.EXTRA_CLIENT_ID, options.serverClientId)
                .putExtra(GoogleAccounts.EXTRA_EMAIL, options.email);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        String json = GoogleAccounts.refresh(account.toJson());
        return GoogleSignIn.remember(json);
    }

    public Task<Void> signOut() {
        GoogleAccounts.forget();
        return Tasks.forResult(null);
    }
}
