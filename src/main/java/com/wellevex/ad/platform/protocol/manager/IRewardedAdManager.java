/*
 * Declares the rewarded ad contract. Ad unit ids are loaded as a batch with a Context, the loaded
 * ids can be listed, and one is shown by id on an Activity.
 */
package com.wellevex.ad.platform.protocol.manager;

import android.app.Activity;
import android.content.Context;

import com.wellevex.ad.listener.IAdLoadedStatus;
import com.wellevex.ad.listener.OnAdPaidEventListener;
import com.wellevex.ad.listener.OnRewardedAdLoadListener;
import com.wellevex.ad.listener.OnRewardedAdShowListener;

import java.util.List;

public interface IRewardedAdManager extends IAdLoadedStatus {
    void loadRewardedAd(Context context, List<String> adUnitIds);

    List<String> getLoadedRewardedAdList();

    void showRewardedAd(Activity activity, String adUnitId);

    /**
     * Load outcomes and show outcomes go to two separate listeners, so each one has to be set on
     * its own.
     */
    void setRewardedAdLoadListener(OnRewardedAdLoadListener rewardedAdLoadListener);

    void setRewardedAdShowListener(OnRewardedAdShowListener rewardedAdShowListener);

    /**
     * Paid events have their own listener, set apart from the load and show listeners.
     */
    void setOnPaidEventListener(OnAdPaidEventListener paidEventListener);
}
