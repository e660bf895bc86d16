/*
 * Stand-in for Snap Kit's AuthTokenManager (Snap Kit is served by no Maven registry; sign-in is a service that is
 * not rebuilt).
 */
package com.snapchat.kit.sdk.core.networking;

public interface AuthTokenManager {
    /** Opens the Snapchat authorization screen (SnapKitActivity). */
    void startTokenGrant();

    void clearToken();

    String getAccessToken();

    boolean isUserLoggedIn();
}
