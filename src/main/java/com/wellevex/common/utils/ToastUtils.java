/*
 * Passes the toast to ThreadHelper.postUIThread and uses the application context, not the
 * caller's.
 */
package com.wellevex.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String text) {
        ThreadHelper.postUIThread(() -> Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show());
    }
}
