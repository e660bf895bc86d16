/*
 * Stand-in for Snap Kit's MeData (Snap Kit is served by no Maven registry; sign-in is a service that is not
 * rebuilt): the signed-in user.
 */
package com.snapchat.kit.sdk.login.models;

public class MeData {
    private final String externalId;
    private final String displayName;
    private final UserBitmojiData bitmojiData;

    public MeData(String externalId, String displayName, UserBitmojiData bitmojiData) {
        this.externalId = externalId;
        this.displayName = displayName;
        this.bitmojiData = bitmojiData;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public UserBitmojiData getBitmojiData() {
        return bitmojiData;
    }
}
