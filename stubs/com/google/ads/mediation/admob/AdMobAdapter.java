/*
 * Stand-in for Google Mobile Ads' AdMobAdapter: the AdMob network's adapter; its class names the request extras for AdMob (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
