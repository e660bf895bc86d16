/*
 * Stand-in for Google Mobile Ads' AdLoadCallback: the result of loading a full-screen ad (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
