/*
 * Stand-in for the Facebook SDK's FacebookSdk (sign-in is a service that is not rebuilt). Initialized at app start by the stand-in
 * init provider when the manifest names a Facebook app id (com.facebook.sdk.ApplicationId), as the real SDK is.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    private static String applicationId;

    private FacebookSdk() {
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
}
