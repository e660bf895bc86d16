package com.wellevex.ad.platform.protocol.manager;

import android.app.Activity;

import com.wellevex.ad.bean.WellevexAdSize;
import com.wellevex.ad.listener.OnAdListener;
import com.wellevex.ad.listener.OnAdPaidEventListener;

/**
 * Banners, one per ad unit id, placed by a position code or by x and y offsets.
 */
public interface IBannerAdManager {

    void showBannerAd(Activity activity, String adUnitId, WellevexAdSize adSize, int position);

    void showBannerAd(Activity activity, String adUnitId, WellevexAdSize adSize, int x, int y);

    void hideBannerAd(String adUnitId);

    void hideAllBannerAd();

    void setBannerAdListener(OnAdListener adListener);

    void setOnPaidEventListener(OnAdPaidEventListener paidEventListener);
}
