/*
 * Declares the interstitial ad contract. Ad unit ids are loaded as a batch with a Context, the
 * loaded ids can be listed, and one is shown by id on an Activity, with listeners for ad and paid
 * events.
 */
package com.wellevex.ad.platform.protocol.manager;

import android.app.Activity;
import android.content.Context;

import com.wellevex.ad.listener.IAdLoadedStatus;
import com.wellevex.ad.listener.OnAdPaidEventListener;
import com.wellevex.ad.listener.OnInterstitialAdListener;

import java.util.List;

public interface IInterstitialAdManager extends IAdLoadedStatus {
    void loadInterstitialAd(Context context, List<String> adUnitIds);

    List<String> getLoadedInterstitialAdList();

    /**
     * Needs an Activity, while loading needs only a Context.
     */
    void showInterstitialAd(Activity activity, String adUnitId);

    void setInterstitialAdListener(OnInterstitialAdListener interstitialAdListener);

    void setOnPaidEventListener(OnAdPaidEventListener paidEventListener);
}
