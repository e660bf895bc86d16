/*
 * Declares what a login channel implements: setters for the result and logout callbacks are
 * required, while the cancel, success and user-info listeners and the session-expiry check have
 * defaults that delegate to LoginChannelDefaults.
 */
package com.wellevex.nosdk.channel.login;

import com.wellevex.nosdk.channel.ChannelType;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登录渠道
 */

public interface LoginChannel {

    interface AuthCancelListener {
        void onAuthCancel(ChannelType type, int errorCode, String message);
    }

    interface LogoutCallback {
        void onLogout();
    }

    interface LoginResultCallback {
        void onLoginFailure(ChannelType type, int errorCode, String errorMessage);
        void onLoginSuccess(ChannelType type, Map<String, Object> authData);
    }

    interface LoginSuccessListener {
        void onLoginSuccess(ChannelType type, JSONObject authData);
    }

    interface UserInfoCallback {
        void onUserInfo(Map<String, Object> userInfo);
    }

    /**
     * The default ignores the listener, so channels that never report a cancel need not override
     * this.
     */
    default void setAuthCancelListener(AuthCancelListener authCancelListener) {
        LoginChannelDefaults.$default$setAuthCancelListener(this, authCancelListener);
    }

    void setLoginResultCallback(LoginResultCallback loginResultCallback);

    void setLogoutCallback(LogoutCallback logoutCallback);

    /**
     * The default calls back at once with null user info, so the callback must be non-null and
     * must accept a null map.
     */
    default void setUserInfoCallback(UserInfoCallback userInfoCallback) {
        LoginChannelDefaults.$default$setUserInfoCallback(this, userInfoCallback);
    }

    default void setLoginSuccessListener(LoginSuccessListener loginSuccessListener) {
        LoginChannelDefaults.$default$setLoginSuccessListener(this, loginSuccessListener);
    }

    default boolean isSessionExpired() {
        return LoginChannelDefaults.$default$isSessionExpired(this);
    }
}
