package com.wellevex.ad.sdk.manager;

import android.app.Activity;
import android.content.Context;

import com.wellevex.ad.listener.IAdLoadedStatus;
import com.wellevex.ad.listener.OnAdPaidEventListener;
import com.wellevex.ad.listener.OnInterstitialAdListener;

import java.util.List;

/**
 * Loading takes a list of ad unit IDs, but showing takes a single one. The IDs ready to show are
 * those returned by getLoadedInterstitialAdList.
 */
public interface IInterstitialAdManager extends IAdLoadedStatus {
    /**
     * 加载一个指定广告位ID的插页广告
     *
     * @param context     Context
     * @param adUnitIdArr 广告位ID数组
     */
    void loadInterstitialAd(Context context, List<String> adUnitIdArr);

    /**
     * 获取已加载好的插页广告ID列表
     *
     * @return 返回已加载好的插页广告ID列表
     */
    List<String> getLoadedInterstitialAdList();

    /**
     * 展示一个指定广告位的插页广告
     *
     * @param activity 当前Activity
     * @param adUnitId 广告位ID
     */
    void showInterstitialAd(Activity activity, String adUnitId);

    /**
     * 设置插页广告事件监听回调
     *
     * @param interstitialAdListener 插页广告事件监听回调
     */
    void setInterstitialAdListener(OnInterstitialAdListener interstitialAdListener);

    /**
     * 设置插页广告支付事件监听回调
     *
     * @param paidEventListener 广告支付事件监听回调
     */
    void setOnPaidEventListener(OnAdPaidEventListener paidEventListener);
}
