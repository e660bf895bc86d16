/*
 * Stand-in for Snap Kit's SnapLogin (Snap Kit is served by no Maven registry; sign-in is a service that is not
 * rebuilt). The token grant opens SnapKitActivity; the user data come from the stand-in account (SnapchatAccounts)
 * on the main thread, 401 without a token.
 */
package com.snapchat.kit.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.snapchat.kit.sdk.core.controller.LoginStateController;
import com.snapchat.kit.sdk.core.networking.AuthTokenManager;
import com.snapchat.kit.sdk.login.models.MeData;
import com.snapchat.kit.sdk.login.models.UserBitmojiData;
import com.snapchat.kit.sdk.login.models.UserData;
import com.snapchat.kit.sdk.login.models.UserDataResponse;
import com.snapchat.kit.sdk.login.networking.FetchUserDataCallback;
import com.wellevex.stubs.signin.SnapchatAccounts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps login state in SnapchatAccounts.token. startTokenGrant opens SnapKitActivity, whose return
 * calls authorizationReturned; that issues a token when a device user exists and tells listeners
 * of success or failure. clearToken drops the token and tells listeners of logout.
 * getAuthTokenManager must run before startTokenGrant, since it sets the context the activity is
 * started with.
 */
public final class SnapLogin {
    private static final List<LoginStateController.OnLoginStateChangedListener> listeners = new ArrayList<>();
    private static Context app;

    private static final LoginStateController controller = new LoginStateController() {
        @Override
        public void addOnLoginStateChangedListener(OnLoginStateChangedListener listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        @Override
        public void removeOnLoginStateChangedListener(OnLoginStateChangedListener listener) {
            listeners.remove(listener);
        }
    };

    private static final AuthTokenManager tokens = new AuthTokenManager() {
        @Override
        public void startTokenGrant() {
            app.startActivity(new Intent(app, SnapKitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        @Override
        public void clearToken() {
            SnapchatAccounts.token = null;
            for (LoginStateController.OnLoginStateChangedListener l : new ArrayList<>(listeners)) l.onLogout();
        }

        @Override
        public String getAccessToken() {
            return SnapchatAccounts.token;
        }

        @Override
        public boolean isUserLoggedIn() {
            return SnapchatAccounts.token != null;
        }
    };

    private SnapLogin() {
    }

    public static boolean isUserLoggedIn(Context context) {
        return SnapchatAccounts.token != null;
    }

    public static LoginStateController getLoginStateController(Context context) {
        return controller;
    }

    public static AuthTokenManager getAuthTokenManager(Context context) {
        app = context.getApplicationContext();
        return tokens;
    }

    public static void fetchUserData(Context context, String query, Map<String, Object> variables,
                                     FetchUserDataCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SnapchatAccounts.User u = SnapchatAccounts.device;
            if (SnapchatAccounts.token == null || u == null) {
                callback.onFailure(false, 401);
            } else {
                callback.onSuccess(new UserDataResponse(new UserData(
                        new MeData(u.externalId, u.displayName, new UserBitmojiData(u.avatar)))));
            }
        });
    }

    static void authorizationReturned() {
        boolean ok = SnapchatAccounts.device != null;
        if (ok) SnapchatAccounts.token = SnapchatAccounts.issue();
        for (LoginStateController.OnLoginStateChangedListener l : new ArrayList<>(listeners)) {
            if (ok) l.onLoginSucceeded();
            else l.onLoginFailed();
        }
    }
}
