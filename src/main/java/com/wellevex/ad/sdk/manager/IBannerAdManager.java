package com.wellevex.ad.sdk.manager;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;
import com.wellevex.ad.listener.OnAdListener;
import com.wellevex.ad.listener.OnAdPaidEventListener;

/**
 * Banners are addressed by ad unit ID: the ID passed to showBannerAd is the one hideBannerAd
 * takes. The four-argument showBannerAd has no y offset. One listener and one paid-event listener
 * are set for the whole manager, not per ad unit.
 */
public interface IBannerAdManager {

    /**
     * 显示一个指定广告位ID的Banner广告
     *
     * @param activity  当前Activity
     * @param adUnitId  广告位ID
     * @param adSize    广告尺寸
     * @param gravity   广告的位置(适用于xml，AbsoluteLayout, TableLayout ,GridLayout，FrameLayout, LinearLayout，需要使用 Gravity 常量（如 Gravity.TOP | Gravity.CENTER_HORIZONTAL）来描述其位置。)
     * @param yOffsetDp 在y轴上的偏移值
     */
    void showBannerAd(Activity activity, String adUnitId, AdSize adSize, int gravity, int yOffsetDp);

    /**
     * 显示一个指定广告位ID的Banner广告
     *
     * @param activity 当前Activity
     * @param adUnitId 广告位ID
     * @param adSize   广告尺寸
     * @param gravity  广告的位置(适用于xml，AbsoluteLayout, TableLayout ,GridLayout，FrameLayout, LinearLayout，需要使用 Gravity 常量（如 Gravity.TOP | Gravity.CENTER_HORIZONTAL）来描述其位置。)
     */
    void showBannerAd(Activity activity, String adUnitId, AdSize adSize, int gravity);

    /**
     * 隐藏一个指定广告位ID的Banner广告
     *
     * @param adUnitId 广告位ID
     */
    void hideBannerAd(String adUnitId);

    /**
     * 隐藏所有Banner广告
     */
    void hideAllBannerAd();

    /**
     * 配置Banner广告的事件回调
     *
     * @param adListener 广告事件回调
     */
    void setBannerAdListener(OnAdListener adListener);

    /**
     * 配置广告的支付事件回调
     *
     * @param paidEventListener 广告的支付事件回调
     */
    void setOnPaidEventListener(OnAdPaidEventListener paidEventListener);
}
