/*
 * Stand-in for Google Mobile Ads' MobileAds: initialization, the global request configuration and the ad inspector (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    static final String DOMAIN = "com.google.android.gms.ads";

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static boolean mediationAdapterInitialization = true;

    private MobileAds() {
    }

    public static synchronized RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static synchronized void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /** Mediation adapters are left uninitialized: only the AdMob network reports ready. */
    public static void disableMediationAdapterInitialization(Context context) {
        mediationAdapterInitialization = false;
    }

    /** Completes on the main thread; the status lists the AdMob network itself as ready. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = () -> Collections.singletonMap(DOMAIN + ".MobileAds",
                new AdapterStatus(AdapterStatus.State.READY, "Initialized", 0));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInitializationComplete(status);
            }
        });
    }

    /**
     * Opens the ad inspector on a test device; nothing is drawn, so it closes at once. Elsewhere it fails with error 0.
     */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        boolean testDevice = new AdRequest.Builder().build().isTestDevice(context);
        AdInspectorError error = testDevice ? null
                : new AdInspectorError(0, "Ad inspector cannot be opened because the device is not in test mode.", DOMAIN);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdInspectorClosed(error));
    }
}
