/*
 * Stand-in for Google's credential provider on the device (Play services' credentials-play-services-auth plays
 * this part; sign-in is a service that is not rebuilt). androidx.credentials (the real package) finds it through
 * the manifest's androidx.credentials.CREDENTIAL_PROVIDER_KEY, as it finds Play services'. It answers a Google ID
 * request (GetGoogleIdOption, GetSignInWithGoogleOption; the real googleid package) with a Google ID token
 * credential for the account the user picks (GoogleAccounts.device). With no account, the silent request finds
 * no credential and the "Sign in with Google" screen is backed out of.
 */
package com.wellevex.stubs.signin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.IBinder;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class GoogleCredentialProvider implements CredentialProvider {

    public GoogleCredentialProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GoogleAccounts.Account account = GoogleAccounts.device;
        for (CredentialOption option : request.getCredentialOptions()) {
            String clientId;
            GetCredentialException none;
            if (option instanceof GetGoogleIdOption) {
                clientId = ((GetGoogleIdOption) option).getServerClientId();
                none = new NoCredentialException("No Google account on the device");
            } else if (option instanceof GetSignInWithGoogleOption) {
                clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
                none = new GetCredentialCancellationException("The user backed out of Sign in with Google");
            } else {
                continue;
            }
            if (account == null) {
                executor.execute(() -> callback.onError(none));
            } else {
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(account.email)
                        .setIdToken(GoogleAccounts.idToken(clientId, account)).setDisplayName(account.displayName)
                        .setProfilePictureUri(account.photoUrl == null ? null : Uri.parse(account.photoUrl)).build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            }
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No credential of the requested types")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
                                   CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    /** The service entry in the manifest that carries the provider's name, as Play services' library has one. */
    public static class Holder extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
