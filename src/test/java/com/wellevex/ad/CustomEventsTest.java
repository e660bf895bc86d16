/*
 * Robolectric tests that call the AdMob custom event classes directly, as the ads SDK would, each
 * with an ad unit id and a recording listener. The banner and interstitial events take the unit as
 * a string argument; the rewarded adapter takes it from the parameter key of a server Bundle,
 * first through initialize and then through loadRewardedAd. Callbacks are appended to a shared
 * list, and tests wait for one entry and then compare the whole list to check order.
 */
package com.wellevex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.wellevex.ad.customevent.CustomEventBannerAd;
import com.wellevex.ad.customevent.CustomEventInterstitialAd;
import com.wellevex.ad.customevent.CustomRewardedAd;
import com.wellevex.stubs.ads.StubAdNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The AdMob custom events, as the ads SDK calls them: each loads its ad unit and reports through its listener. */
@RunWith(RobolectricTestRunner.class)
public class CustomEventsTest {
    private Activity activity;
    /**
     * Shared by every listener in a test, so one list holds the whole sequence across load and
     * show.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AdTests.restart();
        activity = AdTests.gameActivity();
    }

    @Test
    public void bannerHandsOnItsLoadedViewAndClicks() throws Exception {
        // The view passed to onAdLoaded is an AdView; making it visible and clicking it there
        // drives the click and open callbacks that follow.
        new CustomEventBannerAd().requestBannerAd(activity, new CustomEventBannerListener() {
            @Override
            public void onAdLoaded(View view) {
                events.add("loaded " + ((AdView) view).getAdUnitId());
                view.setVisibility(View.VISIBLE);
                view.performClick();
            }

            @Override
            public void onAdFailedToLoad(AdError adError) {
                events.add("failed " + adError.getCode());
            }

            @Override
            public void onAdOpened() {
                events.add("opened");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        }, "ce-banner", AdSize.BANNER, new MediationAdRequest() {
        }, new Bundle());
        AdTests.waitFor(() -> events.contains("opened"));
        // The click is reported before opened.
        assertEquals(Arrays.asList("loaded ce-banner", "clicked", "opened"), events);
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        CustomEventInterstitialListener listener = new CustomEventInterstitialListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdFailedToLoad(AdError adError) {
                events.add("failed " + adError.getCode());
            }

            @Override
            public void onAdOpened() {
                events.add("opened");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }
        };
        // An empty anonymous request: these tests pass no targeting.
        MediationAdRequest request = new MediationAdRequest() {
        };
        // A blank unit id fails with code -1, the first entry below; the third argument is the
        // unit id and the extras are null.
        new CustomEventInterstitialAd().requestInterstitialAd(activity, listener, " ", request, null);
        // Set after the blank request and before ce-empty's, so only ce-empty finds no fill and
        // fails with code 3.
        StubAdNetwork.setFill("ce-empty", false);
        new CustomEventInterstitialAd().requestInterstitialAd(activity, listener, "ce-empty", request, null);
        AdTests.waitFor(() -> events.contains("failed 3"));
        // A separate instance for the unit that loads, kept so showInterstitial can be called on
        // it.
        CustomEventInterstitialAd ad = new CustomEventInterstitialAd();
        ad.requestInterstitialAd(activity, listener, "ce-inter", request, null);
        AdTests.waitFor(() -> events.contains("loaded"));
        ad.showInterstitial();
        AdTests.waitFor(() -> StubAdNetwork.onScreen() != null);
        StubAdNetwork.onScreen().close();
        // Compared right after close() with no wait, so opened and closed must already be recorded
        // when close returns.
        assertEquals(Arrays.asList("failed -1", "failed 3", "loaded", "opened", "closed"), events);
    }

    @Test
    public void rewardedAdapterInitializesLoadsAndRewards() throws Exception {
        CustomRewardedAd adapter = new CustomRewardedAd();
        // The server Bundle carries the unit id under the key "parameter" for both initialize and
        // load.
        Bundle server = new Bundle();
        server.putString("parameter", "ce-rv");
        // Initialize gets one rewarded configuration with that Bundle and reports success before
        // any load.
        adapter.initialize(activity, new InitializationCompleteCallback() {
            @Override
            public void onInitializationSucceeded() {
                events.add("initialized");
            }

            @Override
            public void onInitializationFailed(String error) {
                events.add("init failed");
            }
        }, Collections.singletonList(new MediationConfiguration(AdFormat.REWARDED, server)));

        MediationRewardedAdCallback shown = new MediationRewardedAdCallback() {
            @Override
            public void onAdOpened() {
                events.add("opened");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdFailedToShow(AdError adError) {
                events.add("show failed");
            }

            @Override
            public void onVideoStart() {
                events.add("video start");
            }

            @Override
            public void onVideoComplete() {
                events.add("video complete");
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                events.add("reward " + rewardItem.getAmount());
            }
        };
        // loadRecorder hands the shown callback back from onSuccess, and the adapter reports the
        // show's events to it.
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, server), loadRecorder(shown));
        AdTests.waitFor(() -> events.contains("loaded"));
        adapter.showAd(activity);
        AdTests.waitFor(() -> StubAdNetwork.onScreen() != null);
        StubAdNetwork.onScreen().close();
        // Open, video start, video complete and a reward of 1 all come before closed.
        assertEquals(Arrays.asList("initialized", "loaded", "opened", "video start", "video complete", "reward 1",
                "closed"), events);
        // Only checks that the adapter reports a major version above 0.
        assertTrue(adapter.getVersionInfo().getMajorVersion() > 0);
    }

    @Test
    public void rewardedAdapterLoadedAgainHandsOverTheAdItHolds() throws Exception {
        CustomRewardedAd adapter = new CustomRewardedAd();
        Bundle server = new Bundle();
        server.putString("parameter", "ce-rv");
        // A proxy that returns null from every method, so show events are ignored in this test.
        MediationRewardedAdCallback shown = (MediationRewardedAdCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MediationRewardedAdCallback.class}, (p, m, a) -> null);
        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback = loadRecorder(shown);
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, server), callback);
        AdTests.waitFor(() -> events.contains("loaded"));
        // Second load on the same adapter and callback; the list is checked without waiting, so
        // its success is reported during the call.
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, server), callback);
        assertEquals(Arrays.asList("loaded", "loaded"), events);
    }

    /** Records the rewarded load's outcome in events and hands the loaded ad the given show callback. */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadRecorder(
            MediationRewardedAdCallback shown) {
        return new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
            @Override
            public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
                events.add("loaded");
                return shown;
            }

            @Override
            public void onFailure(AdError adError) {
                events.add("load failed");
            }
        };
    }
}
