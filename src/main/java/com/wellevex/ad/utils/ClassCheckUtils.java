/*
 * Reports whether a class with the given name can be loaded through Class.forName, printing the
 * stack trace when it cannot.
 */
package com.wellevex.ad.utils;

public class ClassCheckUtils {
    public static boolean classIsExist(String className) {
        boolean result;
        try {
            Class.forName(className);
            result = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
