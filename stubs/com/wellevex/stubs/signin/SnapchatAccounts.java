/*
 * The account side of the Snap Kit login stand-ins (sign-in is a service that is not rebuilt here): the Snapchat
 * user on this device (none: the authorization fails) and the app's access token.
 */
package com.wellevex.stubs.signin;

import java.util.UUID;

public final class SnapchatAccounts {
    /** The Snapchat user on this device; null: none. */
    public static User device;
    /** The app's access token; null: not logged in. */
    public static String token;

    private SnapchatAccounts() {
    }

    public static final class User {
        public final String externalId;
        public final String displayName;
        public final String avatar;

        public User(String externalId, String displayName, String avatar) {
            this.externalId = externalId;
            this.displayName = displayName;
            this.avatar = avatar;
        }
    }

    public static String issue() {
        return "snap-" + UUID.randomUUID();
    }

    public static void reset() {
        device = null;
        token = null;
    }
}
