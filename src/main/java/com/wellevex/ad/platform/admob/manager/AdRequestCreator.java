/*
 * Builds AdMob ad requests. Whenever the static consentGdpr flag is false, it adds a network
 * extras bundle with npa set to "1". The flag starts true and changes only through setConsentGdpr.
 * It is read each time a builder is created, so a change affects only requests built afterward.
 */
package com.wellevex.ad.platform.admob.manager;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.wellevex.ad.bean.WellevexAdSize;

public class AdRequestCreator {

    public static void setConsentGdpr(boolean gdpr) {
        consentGdpr = gdpr;
    }

    private static boolean consentGdpr = true;

    /**
     * Returns an unbuilt builder so callers can add more request options before calling build().
     */
    public static AdRequest.Builder create() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (!consentGdpr) {
            // Without consent, request non-personalized ads
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return adRequestBuilder;
    }

    /**
     * Produces the same request as create().build(), consent extras included.
     */
    public static AdRequest create(Context context, int screenDirection) {
        AdRequest.Builder adRequestBuilder = create();
        return adRequestBuilder.build();
    }

    /**
     * Builds the same request as the general overload; the banner size does not alter it.
     */
    public static AdRequest createBannerAdRequest(Context context, WellevexAdSize bannerSize) {
        AdRequest.Builder adRequestBuilder = create();
        return adRequestBuilder.build();
    }
}
