/*
 * Holds the fallback bodies for LoginChannel's default methods: sessions never count as expired,
 * the cancel and success listeners are dropped, and the user-info callback is answered at once
 * with null.
 */
package com.wellevex.nosdk.channel.login;

public final class LoginChannelDefaults {
    public static boolean $default$isSessionExpired(LoginChannel _this) {
        return false;
    }

    public static void $default$setAuthCancelListener(LoginChannel _this, LoginChannel.AuthCancelListener authCancelListener) {
    }

    public static void $default$setLoginSuccessListener(LoginChannel _this, LoginChannel.LoginSuccessListener loginSuccessListener) {
    }

    public static void $default$setUserInfoCallback(LoginChannel _this, LoginChannel.UserInfoCallback userInfoCallback) {
        userInfoCallback.onUserInfo(null);
    }
}
