/*
 * Process-wide ad settings held in a lazily created singleton. The constructor sets the defaults:
 * preloading and expiry scheduling on, expiry after 55 minutes, multi-ad load on, AppsFlyer,
 * Facebook and Firebase event logging on, and impression logging off. init(Context) then
 * overwrites the four logging flags from the app's private SharedPreferences file, which is named
 * after the package. The Context-taking setters write each flag both to memory and to that file,
 * so those four flags survive restarts while the other settings reset in each process. Call init
 * before reading the logging flags if the persisted values should apply.
 */
package com.wellevex.ad.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellevex.ad.utils.LogUtils;

import java.util.concurrent.TimeUnit;

public class AdConfig {
    /**
     * Returns a singleton reference of AdConfig class.
     *
     * @return instance
     */
    public static AdConfig getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (AdConfig.class) {
                if (sInstance == null) {
                    sInstance = new AdConfig();
                }
            }
        }

        return sInstance;
    }

    public void init(Context context) {
        String packageName = context.getPackageName();
        SharedPreferences sp = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // Each getBoolean default matches the constructor's default, so a key that was never
        // written leaves its flag unchanged.
        enableAppsFlyerLog = sp.getBoolean(KEY_LOG_AD_VALUE_2AF, true);
        enableFirebaseLogEvent = sp.getBoolean(KEY_ENABLE_LOG_AD_EVENT_2FIREBASE, true);
        enableFacebookLogEvent = sp.getBoolean(KEY_ENABLE_LOG_AD_EVENT_2FACEBOOK, true);
        enableAdImpressionEvent = sp.getBoolean(KEY_ENABLE_LOG_AD_IMPRESSION_EVENT_2FIREBASE, false);
    }

    /**
     * These keys name values already stored on devices, so renaming one abandons the stored value
     * and falls back to the default.
     */
    private static final String KEY_LOG_AD_VALUE_2AF = "key_log_ad_value_2af";
    private static final String KEY_ENABLE_LOG_AD_EVENT_2FACEBOOK = "key_log_ad_event_2facebook";
    private static final String KEY_ENABLE_LOG_AD_EVENT_2FIREBASE = "key_log_ad_event_2firebase";
    private static final String KEY_ENABLE_LOG_AD_IMPRESSION_EVENT_2FIREBASE = "key_log_ad_impression_event_2firebase";

    private static AdConfig sInstance;

    /**
     * Default: true
     */
    private boolean autoPreLoadNextAd;
    /**
     * Default: true
     */
    private boolean enableAdExpiredScheduled;
    /**
     * Default: 55
     */
    private long expiredTime;
    /**
     * Default: TimeUnit.MINUTES
     */
    private TimeUnit expiredTimeUnit;

    public boolean isEnableAppsFlyerLog() {
        return enableAppsFlyerLog;
    }

    private boolean enableAppsFlyerLog;

    private boolean enableFacebookLogEvent;

    private boolean enableFirebaseLogEvent;

    private boolean enableAdImpressionEvent;

    /**
     * Not persisted, so it returns to true in every new process regardless of earlier
     * setEnableMultiAdLoad calls.
     */
    private boolean enableMultiAdLoad;

    public static final int SWITCH_CLOSE = 0;

    public static final int SWITCH_OPEN = 1;

    public boolean isEnableFacebookLogEvent() {
        return enableFacebookLogEvent;
    }

    public boolean isEnableFirebaseLogEvent() {
        return enableFirebaseLogEvent;
    }

    public boolean isEnableAdImpressionEvent() {
        return enableAdImpressionEvent;
    }

    public boolean isEnableMultiAdLoad() {
        return enableMultiAdLoad;
    }

    public void setEnableMultiAdLoad(boolean enableMultiAdLoad) {
        this.enableMultiAdLoad = enableMultiAdLoad;
    }

    /**
     * Private, so the only instance comes from getInstance.
     */
    private AdConfig() {
        this.autoPreLoadNextAd = true;
        this.enableAdExpiredScheduled = true;

        this.expiredTime = 55;
        this.expiredTimeUnit = TimeUnit.MINUTES;
        this.enableAppsFlyerLog = true;
        this.enableFacebookLogEvent = true;
        this.enableFirebaseLogEvent = true;
        this.enableAdImpressionEvent = false;
        this.enableMultiAdLoad = true;
    }

    public boolean isAutoPreLoadNextAd() {
        return autoPreLoadNextAd;
    }

    public void setAutoPreLoadNextAd(boolean autoPreLoadNextAd) {
        this.autoPreLoadNextAd = autoPreLoadNextAd;
    }

    public boolean isEnableAdExpiredScheduled() {
        return enableAdExpiredScheduled;
    }

    public void setEnableAdExpiredScheduled(boolean enableAdExpiredScheduled) {
        this.enableAdExpiredScheduled = enableAdExpiredScheduled;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        // Zero or negative values are logged and ignored, keeping the previous time; for example,
        // setExpiredTime(0) leaves the default 55 in place.
        if(expiredTime <= 0) {
            LogUtils.e("Ad Expired Time must be greater than 0.");
            return;
        }

        this.expiredTime = expiredTime;
    }

    public TimeUnit getExpiredTimeUnit() {
        return expiredTimeUnit;
    }

    /**
     * Read together with expiredTime: 55 with MINUTES means 55 minutes, and switching to SECONDS
     * without changing the time gives 55 seconds.
     */
    public void setExpiredTimeUnit(TimeUnit expiredTimeUnit) {
        this.expiredTimeUnit = expiredTimeUnit;
    }

    /**
     * The in-memory flag changes first and the preference write goes through apply(), which is
     * asynchronous. The new value is therefore visible to getters immediately, before it reaches
     * disk.
     */
    public void setEnableAppsFlyerLog(Context ctx, boolean enableAppsFlyerLog) {
        this.enableAppsFlyerLog = enableAppsFlyerLog;
        String packageName = ctx.getPackageName();
        SharedPreferences sp = ctx.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_LOG_AD_VALUE_2AF, enableAppsFlyerLog).apply();
    }

    public void setEnableFacebookLogEvent(Context ctx, boolean enableFacebookLogEvent) {
        this.enableFacebookLogEvent = enableFacebookLogEvent;
        String packageName = ctx.getPackageName();
        SharedPreferences sp = ctx.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_ENABLE_LOG_AD_EVENT_2FACEBOOK, enableFacebookLogEvent).apply();
    }

    public void setEnableFirebaseLogEvent(Context ctx, boolean enableFirebaseLogEvent) {
        this.enableFirebaseLogEvent = enableFirebaseLogEvent;
        String packageName = ctx.getPackageName();
        SharedPreferences sp = ctx.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_ENABLE_LOG_AD_EVENT_2FIREBASE, enableFirebaseLogEvent).apply();
    }

    /**
     * Stores under the impression key that init reads back into enableAdImpressionEvent.
     */
    public void setEnableAdImpressionLogEvent(Context ctx, boolean enableAdImpressionEvent) {
        this.enableAdImpressionEvent = enableAdImpressionEvent;
        String packageName = ctx.getPackageName();
        SharedPreferences sp = ctx.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_ENABLE_LOG_AD_IMPRESSION_EVENT_2FIREBASE, enableAdImpressionEvent).apply();
    }
}
