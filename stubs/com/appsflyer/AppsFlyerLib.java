/*
 * Stand-in for AppsFlyer's SDK (com.appsflyer:af-android-sdk, an analytics service that can't be reached here):
 * start sends the launch with the device's AppsFlyer id and the dev key to AnalyticsBackend, logged events follow
 * while the SDK is started and not stopped. No attribution data comes back, so the conversion listener is kept
 * but never called.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.wellevex.stubs.analytics.AnalyticsBackend;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean tcfDataCollection;
    private boolean started;
    private boolean stopped;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    /**
     * Only the flag is kept and sent with the launch, while AppsFlyer with this on reads the
     * device's TCF consent data itself.
     */
    public synchronized void enableTCFDataCollection(boolean enable) {
        tcfDataCollection = enable;
    }

    public void start(Context context) {
        start(context, null, null);
    }

    public synchronized void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        String key = devKey != null ? devKey : this.devKey;
        if (key == null || key.isEmpty()) {
            if (listener != null) {
                post(() -> listener.onError(41, "No dev key"));
            }
            return;
        }
        started = true;
        stopped = false;
        Map<String, Object> launch = new HashMap<>();
        launch.put("devKey", key);
        launch.put("uid", getAppsFlyerUID(context));
        launch.put("customerUserId", customerUserId);
        launch.put("tcfDataCollection", tcfDataCollection);
        AnalyticsBackend.send("appsflyer", "start", launch);
        if (listener != null) {
            post(listener::onSuccess);
        }
    }

    public synchronized void stop(boolean shouldStop, Context context) {
        stopped = shouldStop;
        if (shouldStop) {
            started = false;
        }
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!started || stopped) {
            return;
        }
        AnalyticsBackend.send("appsflyer", eventName, eventValues);
    }

    /** The device's id: made once ("millis-random") and kept. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = prefs.getString("uid", null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
                prefs.edit().putString("uid", uid).apply();
            }
            return uid;
        }
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    /**
     * This only logs the flag once and turns nothing on, unlike AppsFlyer's setDebugLog, which
     * switches on the SDK's debug output.
     */
    public void setDebugLog(boolean debug) {
        android.util.Log.d("AppsFlyer", "debug log " + debug);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
