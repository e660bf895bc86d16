/*
 * Stand-in for Vungle's (Liftoff Monetize) VunglePrivacySettings (com.vungle:vungle-ads, an Android ad SDK that needs
 * its ad servers): the GDPR, CCPA and COPPA statuses it is given.
 */
package com.vungle.ads;

public final class VunglePrivacySettings {
    private static Boolean gdprStatus;
    private static String gdprMessageVersion;
    private static Boolean ccpaStatus;
    private static Boolean coppaStatus;

    private VunglePrivacySettings() {
    }

    public static void setGDPRStatus(boolean optIn, String messageVersion) {
        gdprStatus = optIn;
        gdprMessageVersion = messageVersion;
    }

    public static void setCCPAStatus(boolean optIn) {
        ccpaStatus = optIn;
    }

    public static void setCOPPAStatus(boolean isUserCoppa) {
        coppaStatus = isUserCoppa;
    }

    public static Boolean getCOPPAStatus() {
        return coppaStatus;
    }
}
