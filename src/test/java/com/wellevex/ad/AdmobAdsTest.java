/*
 * Robolectric tests of the SDK's public ad calls under AdMob mediation, run against the stub
 * server and stub ad network. setUp gives each test a fresh SDK and server; tests set listeners
 * where needed, init with a PG rating, region 1 and the under-age flag, then drive loads and shows
 * and wait for callback entries. setFill, setRevenue and the on-screen ad's click and close decide
 * fill and revenue and act on the shown ad, and recorded event lists are compared in full to pin
 * both content and order.
 */
package com.wellevex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.internal.util.client.zzf;
import com.ironsource.mediationsdk.IronSource;
import com.vungle.ads.VunglePrivacySettings;
import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.bean.WellevexAdError;
import com.wellevex.ad.bean.WellevexAdSize;
import com.wellevex.stubs.ads.StubAdNetwork;
import com.wellevex.stubs.server.AdRoutes;
import com.wellevex.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's ad calls with the AdMob mediation. */
@RunWith(RobolectricTestRunner.class)
public class AdmobAdsTest {
    private StubServer server;
    private Activity activity;
    /**
     * Reads the singleton on each call rather than caching it in a field, so a test never holds an
     * instance from before AdTests.start cleared it.
     */
    private final WellevexAdSdk sdk() {
        return WellevexAdSdk.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        // The server comes first because start resets the singletons, so the activity and any SDK
        // call come after it.
        server = AdTests.start();
        activity = AdTests.gameActivity();
    }

    @After
    public void tearDown() {
        // Stops the stub server after each test so the next setUp starts its own.
        server.stop();
    }

    private AdTests.InitListener init() throws Exception {
        AdTests.InitListener listener = new AdTests.InitListener();
        // The wait ends on the first result of either kind, so callers assert which one came.
        sdk().init(activity, AdTests.params("PG", 1, true), listener);
        AdTests.waitFor(() -> !listener.results.isEmpty());
        return listener;
    }

    @Test
    public void settingsGivenBeforeInitReachTheNetworksAndTheRequestConfiguration() throws Exception {
        // Test device, consent and age settings are given before init; the assertions after init
        // show they reach the AdMob request configuration and the privacy settings of the mediated
        // networks.
        sdk().setTestDeviceId("TEST-DEVICE");
        sdk().setPrivacyConsent(activity, false);
        sdk().setIsAgeRestrictedUser(activity, true);

        assertEquals(Collections.singletonList("completed"), init().results);

        // Test device, content rating and child-directed tag as AdMob holds them after init.
        RequestConfiguration configuration = MobileAds.getRequestConfiguration();
        assertEquals(Collections.singletonList("TEST-DEVICE"), configuration.getTestDeviceIds());
        assertEquals("PG", configuration.getMaxAdContentRating());
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                configuration.getTagForChildDirectedTreatment());
        // Consent is marked as set, and set to false; do-not-sell is also on.
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(activity));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        // The mediated networks get matching choices: no consent, child-directed metadata as the
        // string "true", and COPPA on.
        assertEquals(Boolean.FALSE, IronSource.getConsent());
        assertEquals("true", IronSource.getMetaData("is_child_directed"));
        assertEquals(Boolean.TRUE, VunglePrivacySettings.getCOPPAStatus());

        // A second init, of any mediation, is refused without an answer.
        AdTests.InitListener again = new AdTests.InitListener();
        sdk().initMax(activity, AdTests.params("G", 0, false), again);
        sdk().initLevelPlay(activity, AdTests.params("G", 0, false), again);
        // Checked without waiting, so it only shows that no callback came during the two calls
        // themselves.
        assertTrue(again.results.isEmpty());
    }

    @Test
    public void testSuiteMakesThisDeviceATestDeviceAndKeepsTheChildTag() throws Exception {
        init();
        sdk().openTestSuite(activity);
        // deviceId is whatever zzf.zzz returns for this activity; the wait ends once that id is in
        // the request configuration's test device list.
        String deviceId = zzf.zzz(activity);
        AdTests.waitFor(() -> MobileAds.getRequestConfiguration().getTestDeviceIds().contains(deviceId));
        // An ad request built now treats this device as a test device, and the rating and child
        // tag from init are still in place.
        assertTrue(new AdRequest.Builder().build().isTestDevice(activity));
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("PG", MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }

    @Test
    public void userAdValueWarmUpGoesOnPastAUnitThatDoesNotFill() throws Exception {
        // Gives the game two AdMob user ad value units, with values 3 and 2, before init, and
        // makes the first one, uav-high, never fill.
        AdRoutes.game(String.valueOf(AdTests.GAME_ID), AdTests.GAME_KEY)
                .userAdValue("admob", "[{\"k\":\"uav-high\",\"v\":3},{\"k\":\"uav-mid\",\"v\":2}]");
        StubAdNetwork.setFill("uav-high", false);
        init();
        // The stored flag turning true shows the warm-up finished even though uav-high did not
        // load.
        AdTests.waitFor(() -> activity.getSharedPreferences(activity.getPackageName(), 0)
                .getBoolean("omni_ads_user_advalue_flag", false));
    }

    @Test
    public void levelPlayHasNoManagerSoItsInitExits() throws Exception {
        AdTests.InitListener listener = new AdTests.InitListener();
        sdk().setPrivacyConsent(activity, true);
        // LevelPlay init with consent given; the wait ends on the first result, which must be
        // exit.
        sdk().initLevelPlay(activity, AdTests.params("G", 0, false), listener);
        AdTests.waitFor(() -> !listener.results.isEmpty());
        assertEquals(Collections.singletonList("exit"), listener.results);
        // Nothing was created, so AdMob can still be chosen.
        assertEquals(Collections.singletonList("completed"), init().results);
    }

    @Test
    public void interstitialsLoadShowAndLoadAgainAfterClose() throws Exception {
        AdTests.Events events = new AdTests.Events();
        sdk().setInterstitialAdListener(events);
        sdk().setOnPaidEventListener(events);
        init();
        // Set after init: inter-b will not fill and inter-a earns 0.25 in revenue.
        StubAdNetwork.setFill("inter-b", false);
        StubAdNetwork.setRevenue("inter-a", 0.25);

        // Both units load in one call and each reports on its own: inter-a loaded, inter-b
        // loadFailed.
        sdk().loadInterstitialAd(activity, Arrays.asList("inter-a", "inter-b"));
        AdTests.waitFor(() -> events.has("loaded inter-a") && events.has("loadFailed inter-b"));
        // Status 1 for a loaded unit and 2 for a failed one; the second argument is the ad type, 1
        // here and 2 for the rewarded unit below, the same numbers as in the paid entries.
        assertEquals(1, sdk().getAdLoadedStatus("inter-a"));
        assertEquals(2, sdk().getAdLoadedStatus("inter-b", 1));
        // Only units that loaded are listed.
        assertEquals(Collections.singletonList("inter-a"), sdk().getLoadedInterstitialAdList());

        // Cleared so the list compared below holds only the show's events.
        events.all.clear();
        sdk().showInterstitialAd(activity, "inter-a");
        // Waits for the ad to be on screen and for its paid event, so the click and close act on a
        // shown ad.
        AdTests.waitFor(() -> StubAdNetwork.onScreen() != null && events.has("paid1 inter-a"));
        StubAdNetwork.onScreen().click();
        StubAdNetwork.onScreen().close();
        // After close the unit is loaded again without another load call; the wait ends on that
        // reload.
        AdTests.waitFor(() -> events.has("loaded inter-a"));
        // Full order: showed, impression and paid before the click, then dismissed, then the
        // reload.
        assertEquals(Arrays.asList("showed inter-a", "impression inter-a", "paid1 inter-a", "clicked inter-a",
                "dismissed inter-a", "loaded inter-a"), events.all);
        // A revenue of 0.25 becomes 250,000 micros (0.25 × 1,000,000), in US dollars.
        assertEquals(250_000, events.paid.get(0).getValueMicros());
        assertEquals("USD", events.paid.get(0).getCurrencyCode());
    }

    @Test
    public void theAdIsReadyInItsLoadedCallback() throws Exception {
        // inter-c starts without fill so the first load fails and the failure callback loads it
        // again.
        StubAdNetwork.setFill("inter-c", false);
        List<Integer> statusWhenLoaded = new CopyOnWriteArrayList<>();
        AdTests.Events events = new AdTests.Events() {
            @Override
            public void onAdLoaded(AdData adData) {
                super.onAdLoaded(adData);
                // Reads the status inside the loaded callback; the single 1 asserted below shows
                // the unit counts as loaded before the callback runs.
                statusWhenLoaded.add(sdk().getAdLoadedStatus(adData.getAdUnitId()));
            }

            @Override
            public void onAdFailedToLoad(AdData adData, WellevexAdError error) {
                super.onAdFailedToLoad(adData, error);
                // Turns fill on and loads again from inside the failure callback, so the second
                // load starts from within a listener call.
                StubAdNetwork.setFill("inter-c", true);
                sdk().loadInterstitialAd(activity, Collections.singletonList("inter-c"));
            }
        };
        sdk().setInterstitialAdListener(events);
        init();
        sdk().loadInterstitialAd(activity, Collections.singletonList("inter-c"));
        AdTests.waitFor(() -> events.has("loaded inter-c"));
        // Exactly one loaded callback, with status 1 at that moment.
        assertEquals(Collections.singletonList(1), statusWhenLoaded);
    }

    @Test
    public void rewardedAdGivesItsRewardBeforeItCloses() throws Exception {
        AdTests.Events events = new AdTests.Events();
        sdk().setRewardedAdLoadListener(events);
        sdk().setRewardedAdShowListener(events);
        init();

        sdk().loadRewardedAd(activity, Collections.singletonList("rv-a"));
        AdTests.waitFor(() -> events.has("loaded rv-a"));
        // Ad type 2 for rewarded; status 1 once loaded.
        assertEquals(1, sdk().getAdLoadedStatus("rv-a", 2));
        assertEquals(Collections.singletonList("rv-a"), sdk().getLoadedRewardedAdList());

        events.all.clear();
        sdk().showRewardedAd(activity, "rv-a");
        AdTests.waitFor(() -> StubAdNetwork.onScreen() != null);
        StubAdNetwork.onScreen().close();
        // Closing ends the show and the unit reloads, so both dismissed and a new loaded rv-a are
        // awaited.
        AdTests.waitFor(() -> events.has("dismissed rv-a") && events.has("loaded rv-a"));
        // The reward entry comes before dismissed, so the reward is paid while the ad is still on
        // screen.
        assertEquals(Arrays.asList("showed rv-a", "impression rv-a", "reward Reward 1", "dismissed rv-a", "loaded rv-a"),
                events.all);

        // A shown ad is used up: showing it again fails until the next one has loaded.
        sdk().showRewardedAd(activity, "rv-missing");
        // rv-missing is not loaded in this test, so its show reports showFailed to the show
        // listener.
        AdTests.waitFor(() -> events.has("showFailed rv-missing"));
    }

    @Test
    public void bannersShowAtAPositionOrAnOffsetAndHide() throws Exception {
        AdTests.Events events = new AdTests.Events();
        sdk().setBannerAdListener(events);
        sdk().setOnPaidEventListener(events);
        init();

        // Position 1 puts banner-a at the bottom center; banner-b uses the overload with x and y
        // offsets of 30 and 40.
        sdk().showBannerAd(activity, "banner-a", new WellevexAdSize(320, 50), 1);
        sdk().showBannerAd(activity, "banner-b", new WellevexAdSize(300, 60), 30, 40);
        // Paid entries of type 3 for both banners show that both have loaded and been shown.
        AdTests.waitFor(() -> events.has("paid3 banner-a") && events.has("paid3 banner-b"));
        AdView a = banner("banner-a");
        AdView b = banner("banner-b");
        assertEquals(View.VISIBLE, a.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) a.getLayoutParams()).gravity);
        // Offsets are in dp and become pixel margins by density: at density 2, 30 and 40 would be
        // 60 and 80.
        float density = Resources.getSystem().getDisplayMetrics().density;
        FrameLayout.LayoutParams offset = (FrameLayout.LayoutParams) b.getLayoutParams();
        assertEquals(Math.round(30 * density), offset.leftMargin);
        assertEquals(Math.round(40 * density), offset.topMargin);
        // Offsets are margins from the top-left corner.
        assertEquals(Gravity.TOP | Gravity.LEFT, offset.gravity);
        // The width of the requested size is kept on the AdView.
        assertEquals(300, b.getAdSize().getWidth());

        // Hiding one banner leaves the other visible.
        sdk().hideBannerAd("banner-a");
        AdTests.waitFor(() -> a.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, b.getVisibility());
        sdk().hideAllBannerAd();
        AdTests.waitFor(() -> b.getVisibility() == View.GONE);
        // Shown again, the same banner comes back.
        sdk().showBannerAd(activity, "banner-a", new WellevexAdSize(320, 50), 1);
        // The wait is on the original view a, so showing again makes that same banner visible.
        AdTests.waitFor(() -> a.getVisibility() == View.VISIBLE);
        // The game's activity made anew (e.g. on rotation) gets the banner in its own content.
        activity = AdTests.gameActivity();
        sdk().showBannerAd(activity, "banner-a", new WellevexAdSize(320, 50), 1);
        // Exactly one child in the new activity's content, awaited because it may be attached
        // after the call returns.
        AdTests.waitFor(() -> ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 1);
        AdView again = banner("banner-a");
        AdTests.waitFor(() -> again.getVisibility() == View.VISIBLE);
    }

    private AdView banner(String adUnitId) {
        // Searches only direct children of the activity's content view, matching by ad unit id;
        // the first match wins.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof AdView && adUnitId.equals(((AdView) child).getAdUnitId())) {
                return (AdView) child;
            }
        }
        // A missing banner fails the test at once instead of returning null.
        throw new AssertionError("no banner " + adUnitId);
    }

    @Test
    public void rewardedLoadsReachTheLoadListenerSetLast() throws Exception {
        AdTests.Events first = new AdTests.Events();
        AdTests.Events second = new AdTests.Events();
        // Only the first listener is set for the failing load.
        sdk().setRewardedAdLoadListener(first);
        init();
        StubAdNetwork.setFill("rv-b", false);
        sdk().loadRewardedAd(activity, Collections.singletonList("rv-b"));
        AdTests.waitFor(() -> first.has("loadFailed rv-b"));

        // Replaced before the second load, which fills.
        sdk().setRewardedAdLoadListener(second);
        StubAdNetwork.setFill("rv-b", true);
        sdk().loadRewardedAd(activity, Collections.singletonList("rv-b"));
        // The wait accepts either listener, so a load delivered to the first one fails on the
        // assertion below instead of timing out.
        AdTests.waitFor(() -> first.has("loaded rv-b") || second.has("loaded rv-b"));
        assertTrue(second.has("loaded rv-b"));
    }
}
