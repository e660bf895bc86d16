package com.wellevex.common.utils;

import android.util.Patterns;

/**
 * Checks on text that the user typed.
 */
public class TextCheckUtils {

    /** Whether {@code text} is a mail address. */
    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
