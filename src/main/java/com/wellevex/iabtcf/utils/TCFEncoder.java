package com.wellevex.iabtcf.utils;

import android.util.Base64;

/**
 * Each TC string segment is its bytes in base64url without padding.
 */
public class TCFEncoder {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    public static byte[] decode(String segment) {
        return Base64.decode(segment, FLAGS);
    }
}
