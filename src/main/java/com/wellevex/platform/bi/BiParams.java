/*
 * Static builders for analytics parameter maps, one per event shape. Each call returns a new
 * mutable HashMap with fixed key names, so callers can add more keys without affecting other
 * calls.
 */
package com.wellevex.platform.bi;

import com.wellevex.platform.bean.AgeInfo;

import java.util.HashMap;
import java.util.Map;

public class BiParams {

    public static Map<String,Object> stepParams(int stepId) {
        Map<String,Object> params = new HashMap<>();
        params.put("stepid", stepId);
        return params;
    }

    public static Map<String,Object> viewTypeParams(int viewType) {
        Map<String,Object> params = new HashMap<>();
        params.put("view_type", viewType);
        return params;
    }

    public static Map<String,Object> actionResultParams(String action, int code, String msg) {
        Map<String,Object> params = new HashMap<>();
        params.put("action", action);
        params.put("code", code);
        params.put("msg", msg);
        return params;
    }

    public static Map<String,Object> messageParams(String msg) {
        Map<String,Object> params = new HashMap<>();
        params.put("msg", msg);
        return params;
    }

    public static Map<String,Object> failureParams(int failType, String msg) {
        // Reuses messageParams, so a failure map holds both msg and fail_type.
        Map<String,Object> params = messageParams(msg);
        params.put("fail_type", failType);
        return params;
    }

    public static Map<String,Object> ageParams(AgeInfo ageInfo) {
        // Returns null rather than an empty map. Through BiLogger.logEvent that null reaches the
        // listener as null data.
        if (ageInfo == null) {
            return null;
        }

        Map<String,Object> params = new HashMap<>();
        params.put("age", ageInfo.getAge());
        // adult_status takes the value of getType.
        params.put("adult_status", ageInfo.getType());
        return params;
    }
}
