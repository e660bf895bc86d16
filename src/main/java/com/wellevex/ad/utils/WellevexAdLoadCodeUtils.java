/*
 * Defines the ad load error codes and maps each one to a readable label that pairs the constant's
 * name with a short explanation.
 */
package com.wellevex.ad.utils;

public abstract class WellevexAdLoadCodeUtils {
    // 内部出现问题;例如，收到广告服务器的无效响应。
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    // 广告请求无效；例如，广告单元 ID 不正确。
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    // 由于网络连接问题，广告请求失败。
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    // 广告请求成功，但由于缺少广告资源，未返回广告。
    public static final int ERROR_CODE_NO_FILL = 3;
    // 该广告Id已经存在了，已经显示了。
    public static final int ERROR_CODE_AD_UNIT_ID_HAS_EXIST = 4;

    /**
     * Returns the matching label for codes 0 through 4; any other value, such as -1 or 5, falls to
     * the default branch and yields "Unknown error".
     */
    public static String codeToString(int code) {
        switch (code) {
            case ERROR_CODE_INTERNAL_ERROR:
                return "ERROR_CODE_INTERNAL_ERROR - 内部出现问题；例如，收到广告服务器的无效响应。";
            case ERROR_CODE_INVALID_REQUEST:
                return "ERROR_CODE_INVALID_REQUEST - 广告请求无效；例如，广告单元 ID 不正确。";
            case ERROR_CODE_NETWORK_ERROR:
                return "ERROR_CODE_NETWORK_ERROR - 由于网络连接问题，广告请求失败。";
            case ERROR_CODE_NO_FILL:
                return "ERROR_CODE_NO_FILL - 广告请求成功，但由于缺少广告资源，未返回广告。";
            case ERROR_CODE_AD_UNIT_ID_HAS_EXIST:
                return "ERROR_CODE_AD_UNIT_ID_HAS_EXIST - 该广告Id已经存在了，已经显示了。";
            default:
                // Breaking here instead of returning leaves a single fallback return after the
                // switch.
                break;
        }
        return "Unknown error";
    }
}
