package com.wellevex.iabtcf.utils;

import java.util.Collections;
import java.util.Set;

/**
 * The binary strings of the IABTCF_* keys: the character at index n is '1' when id n + 1 is in the set.
 */
public class BinaryStringUtils {

    /** As long as the largest id. */
    public static String transSetToBinaryString(Set<Integer> ids) {
        return transSetToBinaryString(ids.isEmpty() ? 0 : Collections.max(ids), ids);
    }

    public static String transSetToBinaryString(int length, Set<Integer> ids) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(ids.contains(i + 1) ? '1' : '0');
        }
        return result.toString();
    }
}
