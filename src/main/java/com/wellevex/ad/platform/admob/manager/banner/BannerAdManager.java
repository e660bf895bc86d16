/*
 * Keeps at most one BannerAd per ad unit id and drives it from the show and hide calls.
 * showBannerAd reuses the kept banner when it belongs to the same activity and only shows it
 * again; otherwise it creates, loads and stores a new one built with the listeners set at that
 * moment. The listeners must be set first, because a null ad listener makes showBannerAd return
 * without doing anything.
 */
package com.wellevex.ad.platform.admob.manager.banner;

import android.app.Activity;
import android.os.Build;

import com.wellevex.ad.bean.WellevexAdSize;
import com.wellevex.ad.listener.OnAdListener;
import com.wellevex.ad.listener.OnAdPaidEventListener;
import com.wellevex.ad.platform.admob.manager.AdRequestCreator;
import com.wellevex.ad.platform.admob.utils.TransUtils;
import com.wellevex.ad.platform.protocol.manager.IBannerAdManager;
import com.wellevex.ad.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BannerAdManager implements IBannerAdManager {

    private String mTestDeviceId;
    private OnAdListener mOnAdListener;
    private OnAdPaidEventListener mOnPaidEventListener;
    /**
     * Keyed by ad unit id, so a second show for the same unit in the same activity reuses the
     * existing banner and ignores the new size and position.
     */
    private Map<String, BannerAd> mAdMap;

    public BannerAdManager() {
        mAdMap = new HashMap<>();
    }

    public void setTestDeviceId(String testDeviceId) {
        mTestDeviceId = testDeviceId;
    }

    @Override
    public void setBannerAdListener(OnAdListener listener) {
        mOnAdListener = listener;
    }

    @Override
    public void setOnPaidEventListener(OnAdPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    /**
     * The banner kept for this unit, or null when there is none or it was kept for another activity
     * (one since recreated, e.g. on rotation), which is then destroyed so one is made anew.
     */
    private BannerAd keptBanner(Activity activity, String adUnitId) {
        BannerAd bannerAd = mAdMap.get(adUnitId);
        if (bannerAd != null && !bannerAd.isIn(activity)) {
            bannerAd.destroy();
            return null;
        }
        return bannerAd;
    }

    @Override
    public void showBannerAd(Activity activity, String adUnitId, WellevexAdSize adSize, int position) {
        // Below API 19, or with no ad listener set, the call only logs an error and returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            LogUtils.e("广告最低支持API19，低于API19的设备不加载广告");
            return;
        }
        if (mOnAdListener == null) {
            LogUtils.e("请先设置广告事件监听接口");
            return;
        }
        LogUtils.d("ShowBannerAd adUnitId = " + adUnitId);
        BannerAd bannerAd = keptBanner(activity, adUnitId);
        if (bannerAd == null) {
            // The listeners are passed in at construction, so changing them later does not reach
            // banners already in the map.
            BannerAd newbannerAd = new BannerAd(activity, mOnAdListener, mOnPaidEventListener);
            newbannerAd.create(adUnitId, TransUtils.transAdSize(activity, adSize), position);
            newbannerAd.loadAd(AdRequestCreator.createBannerAdRequest(activity, adSize));
            // Overwrites any entry that keptBanner just destroyed for an older activity.
            mAdMap.put(adUnitId, newbannerAd);
        } else {
            // An existing banner is only shown again; its ad is not reloaded.
            bannerAd.show();
        }
    }

    @Override
    public void showBannerAd(Activity activity, String adUnitId, WellevexAdSize adSize, int x, int y) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            LogUtils.e("广告最低支持API19，低于API19的设备不加载广告");
            return;
        }
        if (mOnAdListener == null) {
            LogUtils.e("请先设置广告事件监听接口");
            return;
        }
        LogUtils.d("ShowBannerAd adUnitId = " + adUnitId);
        BannerAd bannerAd = keptBanner(activity, adUnitId);
        if (bannerAd == null) {
            BannerAd newbannerAd = new BannerAd(activity, mOnAdListener, mOnPaidEventListener);
            newbannerAd.create(adUnitId, TransUtils.transAdSize(activity, adSize), x, y);
            newbannerAd.loadAd(AdRequestCreator.createBannerAdRequest(activity, adSize));
            mAdMap.put(adUnitId, newbannerAd);
        } else {
            bannerAd.show();
        }
    }

    @Override
    public void hideBannerAd(String adUnitId) {
        // An unknown unit id is ignored.
        BannerAd bannerAd = mAdMap.get(adUnitId);
        if (bannerAd != null) {
            bannerAd.hide();
        }
    }

    @Override
    public void hideAllBannerAd() {
        // hideBannerAd only reads the map, so the key set does not change while it is being
        // iterated.
        Set<String> adUnitIds = mAdMap.keySet();
        for (String adUnitId : adUnitIds) {
            hideBannerAd(adUnitId);
        }
    }
}
