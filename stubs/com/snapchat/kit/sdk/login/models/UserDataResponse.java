/*
 * Stand-in for Snap Kit's UserDataResponse (Snap Kit is served by no Maven registry; sign-in is a service that is
 * not rebuilt).
 */
package com.snapchat.kit.sdk.login.models;

public class UserDataResponse {
    private final UserData data;

    public UserDataResponse(UserData data) {
        this.data = data;
    }

    public UserData getData() {
        return data;
    }
}
