/*
 * Copies a String-keyed map into a new TreeMap sorted by natural String order or its reverse, and
 * leaves the input map as it was.
 */
package com.wellevex.common.utils;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class MapUtils {

    /**
     * 按键值排序
     * @param map           map结合，key为String类型
     * @param in_desc       true: 降序， false: 升序
     */
    public static Map<String, Object> sortByKey(Map<String, Object> map, final boolean in_desc) {
        // Example: keys b, a, c come out as a, b, c in ascending order and as c, b, a when in_desc
        // is true; a null key throws NullPointerException in compareTo.
        Map<String, Object> mapTemp = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return in_desc ? obj2.compareTo(obj1) : obj1.compareTo(obj2);
            }
        });
        mapTemp.putAll(map);
        return mapTemp;
    }

    /**
     * 按键值升序
     */
    public static Map<String, Object> sortByKey(Map<String, Object> map) {
        return sortByKey(map, false);
    }

}
