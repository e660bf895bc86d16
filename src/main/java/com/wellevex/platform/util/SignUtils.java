/*
 * Signs params as the MD5 of each value followed by "|", in the map's iteration order, then the
 * secret; keys are left out. For example, values 1 and 2 with secret s hash "1|2|s".
 */
package com.wellevex.platform.util;

import com.wellevex.common.utils.SecurityUtils;

import java.util.Map;
import java.util.Set;

public class SignUtils {

    public static String sign(String secret, Map<String, ?> params) {
        StringBuilder unSign = new StringBuilder();
        Set<String> keySet = params.keySet();
        for (String key : keySet) {
            unSign.append(params.get(key));
            unSign.append("|");
        }
        unSign.append(secret);
        return SecurityUtils.MD5(unSign.toString());
    }
}
