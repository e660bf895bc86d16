/*
 * Stand-in for AppLovin MAX's MaxRewardedAd: one per ad unit; the reward comes before the ad hides (com.applovin:applovin-sdk: an Android ad SDK that needs its ad servers).
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaxRewardedAd extends FullScreenMaxAd {
    private static final Map<String, MaxRewardedAd> instances = new ConcurrentHashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return instances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        show();
    }

    @Override
    void onClose(StubMaxAd shown) {
        if (listener != null) {
            ((MaxRewardedAdListener) listener).onUserRewarded(shown, StubMaxAd.REWARD);
        }
    }
}
