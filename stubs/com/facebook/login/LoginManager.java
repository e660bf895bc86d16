/*
 * Stand-in for the Facebook SDK's LoginManager (sign-in is a service that is not rebuilt). Login opens the stand-in
 * login screen for a result (request code LOGIN_REQUEST_CODE); the result, handed on through the registered
 * CallbackManager, signs the device's Facebook user in (FacebookAccounts.device) with the asked permissions, or
 * cancels. The login status answers without a screen when that user authorized the app before.
 */
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LoginStatusCallback;
import com.wellevex.stubs.signin.FacebookAccounts;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 0x0FB1;
    public static final String ACTION_LOGIN = "com.wellevex.stubs.signin.FACEBOOK_LOGIN";
    private static final LoginManager instance = new LoginManager();

    private ArrayList<String> permissions = new ArrayList<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (FacebookAccounts.device == null) {
                callback.onError(new FacebookException("No Facebook user is signed in on the device"));
            } else {
                FacebookAccounts.authorize(FacebookAccounts.device.id);
                AccessToken token = FacebookAccounts.issue(FacebookAccounts.device.id, permissions);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), LOGIN_REQUEST_CODE);
    }

    public void retrieveLoginStatus(Context context, LoginStatusCallback callback) {
        FacebookAccounts.User user = FacebookAccounts.device;
        if (user != null && FacebookAccounts.authorizes(user.id)) {
            AccessToken token = FacebookAccounts.issue(user.id, FacebookAccounts.granted(user.id));
            AccessToken.setCurrentAccessToken(token);
            callback.onCompleted(token);
        } else {
            callback.onFailure();
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private Intent loginIntent(Collection<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
        return new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", this.permissions);
    }
}
