/*
 * Stand-in for ironSource's IronSource (an Android ad SDK, not on Maven Central): the consent and meta-data it is
 * given, and the activity it follows.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IronSource {
    private static final Map<String, String> metaData = new ConcurrentHashMap<>();
    private static Boolean consent;
    private static Activity resumedActivity;

    private IronSource() {
    }

    public static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onPause(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static Boolean getConsent() {
        return consent;
    }

    public static String getMetaData(String key) {
        return metaData.get(key);
    }
}
