/*
 * Stand-in for Facebook's app events logger (com.facebook.android:facebook-core; Facebook's services can't be
 * reached here): each event goes to AnalyticsBackend with its parameters and whether the advertiser id may be
 * collected.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.wellevex.stubs.analytics.AnalyticsBackend;

import java.util.HashMap;
import java.util.Map;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Map<String, Object> event = new HashMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                event.put(key, parameters.get(key));
            }
        }
        event.put("advertiser_id_collection", FacebookSdk.getAdvertiserIDCollectionEnabled());
        AnalyticsBackend.send("facebook", eventName, event);
    }
}
