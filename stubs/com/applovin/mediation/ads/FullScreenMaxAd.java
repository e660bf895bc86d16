/*
 * Stand-in for AppLovin MAX's full-screen ad core shared by MaxInterstitialAd and MaxRewardedAd: load, show, click, close (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.wellevex.stubs.ads.StubAdNetwork;

/** Not part of the SDK's API: the shared behaviour of the stand-in full-screen ads. */
public abstract class FullScreenMaxAd implements StubAdNetwork.OnScreen {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    MaxAdRevenueListener revenueListener;
    /** The loaded ad waiting to be shown, then the ad on screen. */
    StubMaxAd ad;
    private boolean showing;

    FullScreenMaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public boolean isReady() {
        return ad != null && !showing;
    }

    /** The result arrives on the main thread. */
    public void loadAd() {
        MAIN.post(() -> {
            StubMaxAd loaded = StubMaxAd.load(adUnitId, format, error -> {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, error);
                }
            });
            if (loaded != null) {
                ad = loaded;
                if (listener != null) {
                    listener.onAdLoaded(loaded);
                }
            }
        });
    }

    void show() {
        MAIN.post(() -> {
            if (!isReady()) {
                if (listener != null) {
                    listener.onAdDisplayFailed(ad != null ? ad : new StubMaxAd(adUnitId, format),
                            StubMaxAd.error(adUnitId, StubMaxAd.NOT_READY, "Ad is not ready"));
                }
                return;
            }
            showing = true;
            StubAdNetwork.shown(this);
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    @Override
    public void click() {
        if (listener != null) {
            listener.onAdClicked(ad);
        }
    }

    /** The user closes the ad (after watching it to the end); the ad is used up. */
    @Override
    public void close() {
        StubAdNetwork.closed(this);
        StubMaxAd shown = ad;
        showing = false;
        ad = null;
        onClose(shown);
        if (listener != null) {
            listener.onAdHidden(shown);
        }
    }

    void onClose(StubMaxAd shown) {
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        ad = null;
    }
}
