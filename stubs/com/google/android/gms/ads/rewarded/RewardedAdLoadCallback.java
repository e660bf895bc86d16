/*
 * Stand-in for Google Mobile Ads' RewardedAdLoadCallback (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
