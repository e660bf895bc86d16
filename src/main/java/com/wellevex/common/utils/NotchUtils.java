package com.wellevex.common.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Whether the screen has a notch (display cutout).
 */
public class NotchUtils {

    public static boolean hasNotchInScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = activity.getWindow().getDecorView();
            WindowInsets insets = decorView.getRootWindowInsets();
            if (insets == null) {
                return false;
            }
            DisplayCutout cutout = insets.getDisplayCutout();
            return cutout != null && !cutout.getBoundingRects().isEmpty();
        }
        return false;
    }

    /**
     * How far content must stay from the notch: the largest inset of the display cutout, 0 without one.
     */
    public static int getNotchSafeInset(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                        Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
            }
        }
        return 0;
    }

    /**
     * Below Android P there is no cutout API: the makers that shipped notched screens then tell it through their
     * own feature flags (OPPO: a system feature; Huawei: HwNotchSizeUtil; Xiaomi: ro.miui.notch).
     */
    public static boolean hasNotchInScreenUnderAndroidP(Context context) {
        if (context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            return true;
        }
        try {
            Class<?> huawei = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            return (Boolean) huawei.getMethod("hasNotchInScreen").invoke(null);
        } catch (Exception ignored) {
            // not a Huawei device
        }
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (Integer) properties.getMethod("getInt", String.class, int.class).invoke(null, "ro.miui.notch", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }
}
