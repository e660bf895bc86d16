/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, an analytics service that is not on Maven
 * Central): events go to AnalyticsBackend with the user id, the user properties and the consent state, unless
 * collection is off or analytics storage is denied; the app instance id is made once and kept, and is null while
 * analytics storage is denied.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.wellevex.stubs.analytics.AnalyticsBackend;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_PERSONALIZATION, AD_USER_DATA }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;

    private final SharedPreferences prefs;
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private final Map<String, String> userProperties = new HashMap<>();
    /**
     * Kept only in memory, so a new process collects again; Firebase Analytics persists this
     * setting across app sessions.
     */
    private boolean collectionEnabled = true;
    private String userId;

    private FirebaseAnalytics(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("firebase-analytics", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /**
     * Event names and parameters are sent unchecked; Firebase Analytics rejects event names over
     * 40 characters or with a reserved prefix such as firebase_, and limits parameters.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled || consent.get(ConsentType.ANALYTICS_STORAGE) == ConsentStatus.DENIED) {
            return;
        }
        Map<String, Object> event = new HashMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                event.put(key, params.get(key));
            }
        }
        event.put("_uid", userId);
        event.put("_up", new HashMap<>(userProperties));
        event.put("_consent", new EnumMap<>(consent));
        AnalyticsBackend.send("firebase", name, event);
    }

    public synchronized Task<String> getAppInstanceId() {
        if (consent.get(ConsentType.ANALYTICS_STORAGE) == ConsentStatus.DENIED) {
            return Tasks.forResult(null);
        }
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).apply();
        }
        return Tasks.forResult(id);
    }
}
