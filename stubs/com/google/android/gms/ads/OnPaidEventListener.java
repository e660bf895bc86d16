/*
 * Stand-in for Google Mobile Ads' OnPaidEventListener (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
