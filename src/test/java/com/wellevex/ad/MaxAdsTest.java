/*
 * Robolectric tests that drive the ad SDK singleton through its AppLovin MAX path, against a local
 * StubServer and a stubbed ad network. Each test gets a new server and game activity from setUp.
 * Where a test needs config from the server, it registers routes through AdRoutes first. It then
 * calls initMax, which blocks until the init listener reports. Results are checked through
 * AppLovin SDK state, SharedPreferences keys, server request counts or recorded listener events.
 * Several tests call AdTests.restart() and init again, to show that what the first start stored
 * only takes effect at the next start.
 */
package com.wellevex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxSegment;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.wellevex.ad.bean.WellevexAdSize;
import com.wellevex.ad.platform.protocol.AdsMultiLoadConfigManager;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.data.UserDataStore;
import com.wellevex.stubs.ads.StubAdNetwork;
import com.wellevex.stubs.server.AdRoutes;
import com.wellevex.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** The game's ad calls with the AppLovin MAX mediation. */
@RunWith(RobolectricTestRunner.class)
public class MaxAdsTest {
    /**
     * Created fresh in setUp and stopped in tearDown; its received list is what requests() counts.
     */
    private StubServer server;
    private Activity activity;

    /**
     * Looked up on each call rather than held in a field, so after AdTests.restart() the calls
     * reach whatever getInstance then returns.
     */
    private WellevexAdSdk sdk() {
        return WellevexAdSdk.getInstance();
    }

    @Before
    public void setUp() throws Exception {
        server = AdTests.start();
        activity = AdTests.gameActivity();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, because JUnit always calls @After methods.
        server.stop();
    }

    /**
     * Init reports asynchronously, so this waits until the listener holds at least one result. It
     * returns the listener so callers can assert on outcomes such as "completed" or "exit".
     */
    private AdTests.InitListener initMax() throws Exception {
        AdTests.InitListener listener = new AdTests.InitListener();
        sdk().initMax(activity, AdTests.params("T", 0, true), listener);
        AdTests.waitFor(() -> !listener.results.isEmpty());
        return listener;
    }

    /**
     * Counts recorded requests whose path matches exactly. The tests use it to prove a fetch
     * happened just once, for example one request to /ads/segments.
     */
    private long requests(String path) {
        return server.received.stream().filter(r -> r.path.equals(path)).count();
    }

    @Test
    public void initGivesTheSdkItsKeyConsentAndDoNotSell() throws Exception {
        // Set before init. The asserts below read AppLovin's privacy settings to check that init
        // passed the consent on.
        sdk().setPrivacyConsent(activity, true);
        assertEquals(Collections.singletonList("completed"), initMax().results);

        // The configuration the SDK built for AppLovin at init is read back, to check the key and
        // the mediation provider it was given.
        AppLovinSdkInitializationConfiguration config = AppLovinSdk.getInstance(activity).getInitializationConfiguration();
        assertEquals("max-sdk-key", config.getSdkKey());
        assertEquals("max", config.getMediationProvider());
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        // An under-age user is not sold.
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));

        // Opening the test suite returns nothing to inspect, so the test waits for AppLovin's log
        // line instead.
        sdk().openTestSuite(activity);
        AdTests.waitFor(() -> ShadowLog.getLogsForTag("AppLovinSdk").stream()
                .anyMatch(l -> l.msg.equals("Mediation debugger shown, initialized = true")));
    }

    @Test
    public void segmentsFetchedForTheAccountShapeTheNextStart() throws Exception {
        // Two segment keys are served for account acc-7. Only key 111 comes back as a segment at
        // the next start.
        AdRoutes.game(String.valueOf(AdTests.GAME_ID), AdTests.GAME_KEY).segments("acc-7", "{\"111\":\"7\",\"999\":\"3\"}");
        User user = new User();
        user.setAccountId("acc-7");
        // The stored user carries the same account id as the segment route above.
        UserDataStore.getInstance().setUser(user);
        // Asked for before init: held, and sent once the manager exists.
        sdk().asyncUpdateUserAdsTags(activity);
        initMax();
        // The fetched segments are saved under max_segments_config_key; the wait ends once that
        // stored string contains "111".
        AdTests.waitFor(() -> activity.getSharedPreferences(activity.getPackageName(), 0)
                .getString("max_segments_config_key", "").contains("111"));
        // One request, even though segments were asked for before init, which shows the held
        // request was sent once.
        assertEquals(1, requests("/ads/segments"));
        List<MaxSegment> first = AppLovinSdk.getInstance(activity).getInitializationConfiguration()
                .getSegmentCollection().getSegments();
        // Empty on the first start: fetched segments are not applied to the configuration of the
        // init that fetched them.
        assertTrue(first.isEmpty());

        // Restarting and initialising again makes init read the segments stored by the first
        // start.
        AdTests.restart();
        initMax();
        List<MaxSegment> segments = AppLovinSdk.getInstance(activity).getInitializationConfiguration()
                .getSegmentCollection().getSegments();
        // For {"111":"7","999":"3"} the segment collection holds one segment, key 111 with values
        // [7].
        assertEquals(1, segments.size());
        assertEquals(111, segments.get(0).getKey());
        assertEquals(Collections.singletonList(7), segments.get(0).getValues());
    }

    @Test
    public void multiPlacementRewardedShowsTheHighestPayingReadyAd() throws Exception {
        // canAdsMultiLoad turns on multi-placement loading, and placementIds maps the unit rv-unit
        // to three network placements.
        AdRoutes.game(String.valueOf(AdTests.GAME_ID), AdTests.GAME_KEY)
                .adConfig("{\"mediationConf\":{\"max\":{\"canAdsMultiLoad\":true}}}")
                .placementIds("max", "{\"rv-unit\":[\"rv-low\",\"rv-high\",\"rv-empty\"]}");
        // rv-high pays the most, rv-low less, and rv-empty never fills, so the show has exactly
        // one best ready ad.
        StubAdNetwork.setRevenue("rv-low", 0.01);
        StubAdNetwork.setRevenue("rv-high", 0.05);
        StubAdNetwork.setFill("rv-empty", false);
        AdTests.Events events = new AdTests.Events();
        sdk().setRewardedAdLoadListener(events);
        sdk().setRewardedAdShowListener(events);
        sdk().setOnPaidEventListener(events);
        initMax();
        // Loading waits until the manager knows all three placements, so the load below uses the
        // full mapping.
        AdTests.waitFor(() -> AdsMultiLoadConfigManager.getAdMultiPlacementIDArray("rv-unit").length == 3);

        sdk().loadRewardedAd(activity, Collections.singletonList("rv-unit"));
        // The placements load one after another; the first that loads answers the game.
        AdTests.waitFor(() -> events.has("loaded rv-unit") && MaxRewardedAd.getInstance("rv-high", activity).isReady());
        // A loaded unit answers 1 in these tests and an unloaded one 2. This test passes 2 as the
        // second argument and the interstitial test passes 1.
        assertEquals(1, sdk().getAdLoadedStatus("rv-unit", 2));

        // Cleared so the indexOf checks below only see events from this show.
        events.all.clear();
        sdk().showRewardedAd(activity, "rv-unit");
        AdTests.waitFor(() -> StubAdNetwork.onScreen() != null && !events.paid.isEmpty());
        // 0.05 in revenue is 50,000 micros (0.05 × 1,000,000), which shows that rv-high was shown
        // rather than rv-low.
        assertEquals(50_000, events.paid.get(0).getValueMicros());
        StubAdNetwork.onScreen().close();
        AdTests.waitFor(() -> events.has("dismissed rv-unit"));
        // The reward event must come before the dismissal in the recorded order.
        assertTrue(events.all.indexOf("reward Reward 1") < events.all.indexOf("dismissed rv-unit"));
        // The lower paying ad is still there for the next show.
        assertTrue(MaxRewardedAd.getInstance("rv-low", activity).isReady());
    }

    @Test
    public void anInterstitialAskedWithTheAppContextLoadsNothingAndLaterLoadsWithTheActivity() throws Exception {
        AdTests.Events events = new AdTests.Events();
        sdk().setInterstitialAdListener(events);
        initMax();
        // An application context is not an Activity. The status read right after it shows nothing
        // was loaded.
        sdk().loadInterstitialAd(activity.getApplicationContext(), Collections.singletonList("inter-m"));
        assertEquals(2, sdk().getAdLoadedStatus("inter-m", 1));
        // The same unit loads once an Activity is passed, so the earlier refusal left no state
        // that blocks a retry.
        sdk().loadInterstitialAd(activity, Collections.singletonList("inter-m"));
        AdTests.waitFor(() -> events.has("loaded inter-m"));
    }

    @Test
    public void userAdValueWarmUpFindsTheFirstUnitThatFillsOnce() throws Exception {
        // The units come with values 3, 2 and 1. With uav-high set not to fill, uav-mid is the
        // first that fills when they are tried from the top.
        AdRoutes.game(String.valueOf(AdTests.GAME_ID), AdTests.GAME_KEY)
                .userAdValue("max", "[{\"k\":\"uav-high\",\"v\":3},{\"k\":\"uav-mid\",\"v\":2},{\"k\":\"uav-low\",\"v\":1}]");
        StubAdNetwork.setFill("uav-high", false);
        // Turned on so the SDK writes the fetch log line that the assertion below matches.
        sdk().enableLog(activity, true);
        initMax();
        // This flag in SharedPreferences marks the warm-up as done; the next start reads it.
        AdTests.waitFor(() -> activity.getSharedPreferences(activity.getPackageName(), 0)
                .getBoolean("omni_ads_user_advalue_flag", false));
        // The units are tried from the highest value down; the first that fills tells the user's value.
        assertTrue(ShadowLog.getLogsForTag("WellevexAdSdk").stream()
                .anyMatch(l -> l.msg.startsWith("max, fetchAd success RemoteAdValueConfig(adUnitId='uav-mid'")));
        // A later start asks no more.
        AdTests.restart();
        initMax();
        // Gives a second warm-up request time to reach the server before the count is checked; the
        // count stays at one.
        Thread.sleep(500);
        assertEquals(1, requests("/ads/advalue/init"));
    }

    @Test
    public void serverAdConfigTurnsTheMediationOffAtTheNextStart() throws Exception {
        // The config names the applovin channel plus condition and result groups; it is served on
        // the first start.
        AdRoutes.game(String.valueOf(AdTests.GAME_ID), AdTests.GAME_KEY).adConfig(
                "{\"mediationConf\":{\"max\":{\"adsChannels\":[\"applovin\"],\"conditionGroup\":\"g1\",\"resultGroup\":\"r2\"}}}");
        // The first start still completes, because the config only acts once it has been stored.
        assertEquals(Collections.singletonList("completed"), initMax().results);
        // The config is kept for the next start.
        AdTests.waitFor(() -> activity.getSharedPreferences(activity.getPackageName(), 0)
                .getString("ads_user_ad_config", "").contains("applovin"));

        AdTests.restart();
        // With the stored config applied, the second start reports "exit" instead of "completed".
        assertEquals(Collections.singletonList("exit"), initMax().results);
        // The Max startup config is a JSON object that carries the stored groups. The Admob one is
        // the two-character string "" (two quote marks), since nothing was stored for it.
        JSONObject startUp = new JSONObject(sdk().getStartUpConfig("Max"));
        assertEquals("g1", startUp.getString("conditionGroup"));
        assertEquals("r2", startUp.getString("resultGroup"));
        assertEquals("\"\"", sdk().getStartUpConfig("Admob"));
    }

    @Test
    public void bannersShowAtAPositionOrAnOffsetAndHide() throws Exception {
        AdTests.Events events = new AdTests.Events();
        sdk().setBannerAdListener(events);
        initMax();

        // Position 1 puts the banner at the bottom, centred horizontally, as the gravity check
        // below confirms.
        sdk().showBannerAd(activity, "banner-a", new WellevexAdSize(320, 50), 1);
        // This call passes x and y offsets, 30 and 40, instead of a position.
        sdk().showBannerAd(activity, "banner-b", new WellevexAdSize(300, 60), 30, 40);
        AdTests.waitFor(() -> events.has("loaded banner-a") && events.has("loaded banner-b"));
        MaxAdView a = banner("banner-a");
        MaxAdView b = banner("banner-b");
        assertEquals(View.VISIBLE, a.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) a.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, b.getVisibility());

        // Hiding sets the view to GONE rather than removing it, so the banner() lookups still
        // reach both views.
        sdk().hideBannerAd("banner-a");
        AdTests.waitFor(() -> a.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, b.getVisibility());
        // hideAllBannerAd also hides banners shown by offset, such as banner-b.
        sdk().hideAllBannerAd();
        AdTests.waitFor(() -> b.getVisibility() == View.GONE);
    }

    /**
     * Searches only the direct children of the content view, matching by ad unit id. It throws
     * AssertionError so that a missing banner fails the test with its unit name.
     */
    private MaxAdView banner(String adUnitId) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof MaxAdView && adUnitId.equals(((MaxAdView) child).getAdUnitId())) {
                return (MaxAdView) child;
            }
        }
        throw new AssertionError("no banner " + adUnitId);
    }
}
