/*
 * Stand-in for Meta Audience Network's AdSettings (com.facebook.android:audience-network-sdk, an Android ad SDK that
 * needs Meta's servers): the data processing options it is given.
 */
package com.facebook.ads;

public final class AdSettings {
    private static String[] dataProcessingOptions;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options == null ? null : options.clone();
    }
}
