package com.wellevex.ad.listener;

import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.bean.WellevexAdError;

/**
 * Lifecycle callbacks for one ad, each receiving its AdData. Load failures arrive through
 * onAdFailedToLoad and display failures through onAdShowFailed, each with a WellevexAdError.
 */
public interface OnAdListener {

    /**
     * onAdLoaded
     * @param adData Ad Data.
     */
    void onAdLoaded(AdData adData);

    /**
     * onAdFailedToLoad
     * @param adData Ad Data.
     * @param err Ad Error.
     */
    void onAdFailedToLoad(AdData adData, WellevexAdError err);

    /**
     * onAdClicked
     * @param adData Ad Data.
     */
    void onAdClicked(AdData adData);

    /**
     * onAdImpression
     * @param adData Ad Data.
     */
    void onAdImpression(AdData adData);

    /**
     * onAdOpened
     * @param adData Ad Data.
     */
    void onAdOpened(AdData adData);

    /**
     * onAdExpanded
     * @param adData Ad Data.
     */
    void onAdExpanded(AdData adData);

    /**
     * onAdCollapsed
     * @param adData Ad Data.
     */
    void onAdCollapsed(AdData adData);

    /**
     * onAdClosed
     * @param adData Ad Data.
     */
    void onAdClosed(AdData adData);

    /**
     * onAdShowFailed
     * @param adData Ad Data.
     * @param adError Ad Error.
     */
    void onAdShowFailed(AdData adData, WellevexAdError adError);
}
