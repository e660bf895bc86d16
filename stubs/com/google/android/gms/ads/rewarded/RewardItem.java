/*
 * Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
