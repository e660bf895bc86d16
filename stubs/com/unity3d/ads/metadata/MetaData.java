/*
 * Stand-in for Unity Ads' MetaData (com.unity3d.ads:unity-ads, not on Maven Central): values set on one instance are
 * kept by the SDK when committed, in the app's preferences.
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final String PREFS = "stub_unityads_metadata";

    private final SharedPreferences prefs;
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean set(String key, Object value) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        values.put(key, value);
        return true;
    }

    public void commit() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}
