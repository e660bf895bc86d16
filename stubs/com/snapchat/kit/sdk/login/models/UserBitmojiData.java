/*
 * Stand-in for Snap Kit's UserBitmojiData (Snap Kit is served by no Maven registry; sign-in is a service that is not
 * rebuilt): the user's avatar.
 */
package com.snapchat.kit.sdk.login.models;

public class UserBitmojiData {
    private final String avatar;

    public UserBitmojiData(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }
}
