/*
 * Stand-in for AppLovin MAX's AppLovinSdk: one SDK per process; initialize and the mediation debugger (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public final class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkInitializationConfiguration initializationConfiguration;
    private AppLovinSdkConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkInitializationConfiguration getInitializationConfiguration() {
        return initializationConfiguration;
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    /** Initializes once without an SDK key check; the listener is called on the main thread. */
    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        initializationConfiguration = config;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (configuration == null) {
                configuration = new AppLovinSdkConfiguration(Locale.getDefault().getCountry().toLowerCase(Locale.ROOT));
            }
            if (listener != null) {
                listener.onSdkInitialized(configuration);
            }
        });
    }

    /** Nothing is drawn: the debugger is only logged as shown. */
    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "Mediation debugger shown, initialized = " + isInitialized());
    }
}
