/*
 * Stand-in for Snap Kit's UserData (Snap Kit is served by no Maven registry; sign-in is a service that is not
 * rebuilt).
 */
package com.snapchat.kit.sdk.login.models;

public class UserData {
    private final MeData me;

    public UserData(MeData me) {
        this.me = me;
    }

    public MeData getMe() {
        return me;
    }
}
