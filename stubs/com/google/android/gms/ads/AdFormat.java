/*
 * Stand-in for Google Mobile Ads' AdFormat (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
