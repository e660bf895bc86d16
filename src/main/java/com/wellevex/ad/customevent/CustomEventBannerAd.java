/*
 * Serves a banner for mediation: requestBannerAd builds a new AdView from the given unit id and
 * size, loads it with a request from an empty builder, and attaches a CustomAdListener that passes
 * each ad event on to the mediation listener. The view is kept in mAdView so onDestroy can release
 * it, while onPause and onResume do nothing.
 */
package com.wellevex.ad.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.wellevex.ad.utils.LogUtils;

public class CustomEventBannerAd implements CustomEventBanner {

    /**
     * Each request overwrites this reference, so onDestroy only reaches the most recent view.
     */
    private AdView mAdView;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener customEventBannerListener,
                                String s, AdSize adSize, final MediationAdRequest mediationAdRequest, final Bundle bundle) {
        LogUtils.d("CustomEventBannerAd - requestBannerAd: adUnitId = " + s);
        final AdView adView = new AdView(context);
        mAdView = adView;
        adView.setAdUnitId(s);
        adView.setAdSize(adSize);
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        AdRequest adRequest = adBuilder.build();
        adView.loadAd(adRequest);
        adView.setAdListener(new CustomAdListener(customEventBannerListener, adView));
    }

    @Override
    public void onDestroy() {
        // The field is null after a destroy, so a second onDestroy call does nothing.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Bridges the ad view's callbacks to the mediation listener: each callback first runs the base
     * AdListener method, then forwards only when a mediation listener was given.
     */
    static class CustomAdListener extends AdListener {

        AdView mAdView;
        CustomEventBannerListener mAdListener;

        CustomAdListener(CustomEventBannerListener adListener, AdView adView) {
            mAdListener = adListener;
            mAdView = adView;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(loadAdError);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if (mAdListener != null) {
                // The loaded view itself is handed over, so the mediation side receives the view
                // it has to display.
                mAdListener.onAdLoaded(mAdView);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }
        }
    }
}
