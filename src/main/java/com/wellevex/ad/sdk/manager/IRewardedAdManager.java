package com.wellevex.ad.sdk.manager;

import android.app.Activity;
import android.content.Context;

import com.wellevex.ad.listener.IAdLoadedStatus;
import com.wellevex.ad.listener.OnAdPaidEventListener;
import com.wellevex.ad.listener.OnRewardedAdLoadListener;
import com.wellevex.ad.listener.OnRewardedAdShowListener;

import java.util.List;

/**
 * Unlike interstitials, rewarded ads have separate listeners for loading and for showing. Loading
 * takes a list of ad unit IDs; showing takes one ID, and the ready ones are returned by
 * getLoadedRewardedAdList.
 */
public interface IRewardedAdManager extends IAdLoadedStatus {
    /**
     * 加载一个指定广告位ID的激励广告
     *
     * @param context     Context
     * @param adUnitIdArr 广告位ID数组
     */
    void loadRewardedAd(Context context, List<String> adUnitIdArr);

    /**
     * 获取已加载好的激励广告ID列表
     *
     * @return 激励广告ID列表
     */
    List<String> getLoadedRewardedAdList();

    /**
     * 设置激励广告的加载监听回调
     *
     * @param rewardedAdLoadListener 广告加载监听回调
     */
    void setRewardedAdLoadListener(OnRewardedAdLoadListener rewardedAdLoadListener);

    /**
     * 展示一个指定ID的激励广告
     *
     * @param activity 当前Activity
     * @param adUnitId 广告位ID
     */
    void showRewardedAd(Activity activity, String adUnitId);

    /**
     * 设置激励广告的展示事件监听回调
     *
     * @param rewardedAdShowListener 广告展示监听回调
     */
    void setRewardedAdShowListener(OnRewardedAdShowListener rewardedAdShowListener);

    /**
     * 设置激励广告支付事件监听回调
     *
     * @param paidEventListener 支付事件监听回调
     */
    void setOnPaidEventListener(OnAdPaidEventListener paidEventListener);
}
