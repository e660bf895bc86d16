/*
 * Stores the age group as one JSON string in preferences through SpUtils and reads it back as an
 * AgeInfo. getAgeInfo returns null when nothing is stored or the stored string does not parse;
 * saveAgeInfo overwrites the stored value.
 */
package com.wellevex.platform.data.cache;

import android.content.Context;
import android.text.TextUtils;

import com.wellevex.common.utils.SpUtils;
import com.wellevex.platform.bean.AgeInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's age group in the app's preferences, so the age gate is answered once.
 * initialize must run first (WellevexLoginManager does it).
 */
public class CacheManager {

    private static final String KEY_AGE_INFO = "wellevex_age_info";
    /**
     * Volatile, so the double-checked creation in getInstance hands every thread a fully built
     * instance.
     */
    private static volatile CacheManager instance;

    private Context context;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        // Only the application context is kept, so the singleton holds no activity alive.
        this.context = context.getApplicationContext();
    }

    public AgeInfo getAgeInfo() {
        String json = SpUtils.getString(context, KEY_AGE_INFO);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return AgeInfo.format(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveAgeInfo(AgeInfo ageInfo) {
        // ageInfo must not be null, since its toJson is called directly.
        SpUtils.putString(context, KEY_AGE_INFO, ageInfo.toJson());
    }
}
