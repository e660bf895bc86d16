/*
 * Stand-in for Google Mobile Ads' AdView: a banner view; it loads from the stand-in network and reports a click on it. Nothing is drawn (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.wellevex.stubs.ads.StubAdNetwork;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean paused;
    private boolean impressed;

    public AdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked();
                adListener.onAdOpened();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        impression();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        impression();
    }

    /** A loaded ad makes its impression, and pays, the first time it is on screen. */
    private void impression() {
        if (responseInfo == null || impressed || paused || getVisibility() != VISIBLE || adListener == null) {
            return;
        }
        impressed = true;
        adListener.onAdImpression();
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(AdValue.forImpression(adUnitId));
        }
    }

    /** The result arrives on the main thread: loaded (then an impression once shown), or no fill. */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) {
                return;
            }
            if (StubAdNetwork.fills(adUnitId) && adSize != null) {
                responseInfo = ResponseInfo.forRequest(adUnitId, 0, null);
                impressed = false;
                adListener.onAdLoaded();
                impression();
            } else {
                AdError noFill = new AdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", MobileAds.DOMAIN);
                adListener.onAdFailedToLoad(new LoadAdError(noFill.getCode(), noFill.getMessage(), MobileAds.DOMAIN, null,
                        ResponseInfo.forRequest(adUnitId, 0, noFill)));
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}
