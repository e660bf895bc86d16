/*
 * Stand-in for Google Mobile Ads' full-screen ad core shared by InterstitialAd and RewardedAd: load from the stand-in network, show, click, close (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.wellevex.stubs.ads.StubAdNetwork;

/** Not part of the SDK's API: the shared behaviour of the stand-in full-screen ads. */
public abstract class FullScreenAd implements StubAdNetwork.OnScreen {
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    /** Asks the stand-in network for an ad; the result arrives on the main thread. */
    protected static <T> void request(Context context, String adUnitId, AdLoadCallback<T> callback,
                                      java.util.function.BiFunction<String, ResponseInfo, T> create) {
        long start = SystemClock.elapsedRealtime();
        MAIN.post(() -> {
            long latency = SystemClock.elapsedRealtime() - start;
            if (StubAdNetwork.fills(adUnitId)) {
                callback.onAdLoaded(create.apply(adUnitId, ResponseInfo.forRequest(adUnitId, latency, null)));
            } else {
                AdError noFill = new AdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", MobileAds.DOMAIN);
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", MobileAds.DOMAIN,
                        null, ResponseInfo.forRequest(adUnitId, latency, noFill)));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /** An ad shows once: it opens, makes an impression and pays; a second show fails. */
    protected void showAd(Activity activity) {
        MAIN.post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (shown) {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(
                            new AdError(1, "The ad has already been shown.", MobileAds.DOMAIN));
                }
                return;
            }
            shown = true;
            StubAdNetwork.shown(this);
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(AdValue.forImpression(adUnitId));
            }
        });
    }

    @Override
    public void click() {
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdClicked();
        }
    }

    /** The user closes the ad (after watching it to the end). */
    @Override
    public void close() {
        StubAdNetwork.closed(this);
        onClose();
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }

    protected void onClose() {
    }
}
