/*
 * Both methods reach system classes by reflection and turn any Throwable, a missing class or
 * method included, into a plain answer (false or "").
 */
package com.wellevex.common.utils;

import java.lang.reflect.Method;

/**
 * Tells HarmonyOS apart from Android: HarmonyOS answers for its build class and names its OS brand.
 */
public class HarmonyUtils {

    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is called as a static method; String.valueOf turns a null brand into
            // "null", which does not match.
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyOsVersion() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class, String.class);
            // The second argument is the default returned when the property is unset.
            return (String) get.invoke(props, "hw_sc.build.platform.version", "");
        } catch (Throwable e) {
            return "";
        }
    }
}
