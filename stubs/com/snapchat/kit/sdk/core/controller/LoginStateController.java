/*
 * Stand-in for Snap Kit's LoginStateController (Snap Kit is served by no Maven registry; sign-in is a service that
 * is not rebuilt): tells listeners of login, failed login and logout.
 */
package com.snapchat.kit.sdk.core.controller;

public interface LoginStateController {
    interface OnLoginStateChangedListener {
        void onLoginSucceeded();

        void onLoginFailed();

        void onLogout();
    }

    void addOnLoginStateChangedListener(OnLoginStateChangedListener listener);

    void removeOnLoginStateChangedListener(OnLoginStateChangedListener listener);
}
