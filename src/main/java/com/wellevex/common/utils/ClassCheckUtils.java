/*
 * Reports whether a class name loads through Class.forName, printing the trace and returning false
 * when it is not found.
 */
package com.wellevex.common.utils;

public class ClassCheckUtils {
    public static boolean classIsExist(String className) {
        boolean isExist = false;
        try {
            Class.forName(className);
            isExist = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return isExist;
    }
}
