/*
 * One shared instance compares the self-permission check with PERMISSION_GRANTED; it checks only
 * and asks for nothing.
 */
package com.wellevex.common.tool;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Answers whether the app holds a runtime permission.
 */
public class RequestPermissionManager {
    private static final RequestPermissionManager INSTANCE = new RequestPermissionManager();

    public static RequestPermissionManager getInstance() {
        return INSTANCE;
    }

    public boolean checkPermissionGrant(Activity activity, String permission) {
        // Denied, or any other answer, gives false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
