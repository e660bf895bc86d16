package com.wellevex.ad.listener;

import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.bean.WellevexAdError;

/**
 * Reports only whether a rewarded ad loaded or failed to load.
 */
public interface OnRewardedAdLoadListener {

    /**
     * onRewardedAdLoaded
     * @param adData Ad Data.
     */
    void onRewardedAdLoaded(AdData adData);

    /**
     * onRewardedAdFailedToLoaded
     * @param adData Ad Data.
     * @param adError Ad Error.
     */
    void onRewardedAdFailedToLoaded(AdData adData, WellevexAdError adError);
}
