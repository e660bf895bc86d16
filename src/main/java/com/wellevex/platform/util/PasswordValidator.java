package com.wellevex.platform.util;

/**
 * A password may hold printable ASCII characters only, without spaces.
 */
public class PasswordValidator {

    public static boolean isValid(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= ' ' || c > '~') {
                return false;
            }
        }
        return true;
    }
}
