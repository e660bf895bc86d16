/*
 * Returns true when the build manufacturer equals either of two names, ignoring case.
 */
package com.wellevex.nosdk.utils;

import android.os.Build;

/**
 * 不同手机的工具类
 */

public class RomUtils {

    /**
     * 判断是否是oppo、vivo的机型
     */
    public static boolean isOppoOrVivo() {
        String phoneInfo = Build.MANUFACTURER;
        return phoneInfo.equalsIgnoreCase("oppo") || phoneInfo.equalsIgnoreCase("vivo");
    }
}
