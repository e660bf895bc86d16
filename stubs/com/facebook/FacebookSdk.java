/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-core; Facebook's services can't be
 * reached here, and sign-in is a service that is not rebuilt): the app-event switches, read by the AppEventsLogger
 * stand-in; and the SDK's start, made at app start by the stand-in init provider when the manifest names a Facebook
 * app id (com.facebook.sdk.ApplicationId), as the real SDK is; the debug logging switches.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {

    private static volatile boolean autoLogAppEventsEnabled = true;
    private static volatile boolean advertiserIDCollectionEnabled = true;
    private static String applicationId;

    private FacebookSdk() {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    public static synchronized void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Object id = info.metaData == null ? null : info.metaData.get("com.facebook.sdk.ApplicationId");
            applicationId = id == null ? null : id.toString();
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationId != null;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    private static boolean debugEnabled;
    private static final java.util.Set<LoggingBehavior> loggingBehaviors = java.util.EnumSet.noneOf(LoggingBehavior.class);

    /** The SDK's debug logging (the debug overlay turns it on and off). */
    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
