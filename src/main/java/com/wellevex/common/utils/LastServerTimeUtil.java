package com.wellevex.common.utils;

/**
 * The server's clock as the last SDK server answer told it, in ms.
 */
public class LastServerTimeUtil {
    private static long serverTimeMills;

    public static void setServerTimeMills(long time) {
        serverTimeMills = time;
    }
}
