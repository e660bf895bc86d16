/*
 * Maps a show error code to text; every code yields "Unknown error".
 */
package com.wellevex.ad.utils;

public class WellevexAdShowCodeUtils {
    public static String codeToString(int code) {
        return "Unknown error";
    }
}
