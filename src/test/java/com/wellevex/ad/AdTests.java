/*
 * Test support that puts the ad SDK in a fresh state for each test. start clears the SDK and
 * config singletons and the stub ad network, runs the app's common content provider, starts a stub
 * server and points the SDK's environment base URL at it through reflection, then sets the game id
 * and key and registers them with the server routes. Tests then build an activity, call the SDK,
 * and block in waitFor, which drives the Robolectric main looper while SDK threads and server
 * calls finish. InitListener and Events turn callbacks into strings that assertions compare as
 * lists.
 */
package com.wellevex.ad;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.bean.AdValueData;
import com.wellevex.ad.bean.InitParams;
import com.wellevex.ad.bean.InitResult;
import com.wellevex.ad.bean.WellevexAdError;
import com.wellevex.ad.bean.WellevexRewardItem;
import com.wellevex.ad.config.AdConfig;
import com.wellevex.ad.listener.OnAdListener;
import com.wellevex.ad.listener.OnAdPaidEventListener;
import com.wellevex.ad.listener.OnInterstitialAdListener;
import com.wellevex.ad.listener.OnRewardedAdLoadListener;
import com.wellevex.ad.listener.OnRewardedAdShowListener;
import com.wellevex.ad.listener.OnSdkInitCompleteListener;
import com.wellevex.common.env.EnvApiManager;
import com.wellevex.common.provider.OmniCommonToolInitProvider;
import com.wellevex.nosdk.config.GameConfig;
import com.wellevex.nosdk.data.UserDataStore;
import com.wellevex.stubs.ads.StubAdNetwork;
import com.wellevex.stubs.server.AdRoutes;
import com.wellevex.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the ad tests share: a fresh SDK, the game's server, the game's activity, and waiting for the SDK's threads. */
final class AdTests {
    /**
     * The game id and key set on GameConfig and registered with the stub routes; tests that add
     * routes call AdRoutes.game with the same pair, the id as a string, to reach the same game.
     */
    static final int GAME_ID = 163;
    static final String GAME_KEY = "ad-test-key";

    private AdTests() {
    }

    /** The SDK and the ad networks as a new process has them; the game's server stand-in, registered with the game. */
    static StubServer start() throws Exception {
        // Runs first so the singletons and the stub network are cleared before the provider and
        // config calls below touch them.
        restart();
        // The app's start-up, as Android runs it: the common provider, with no user signed in yet.
        Robolectric.setupContentProvider(OmniCommonToolInitProvider.class);
        UserDataStore.getInstance().setUser(null);
        StubServer server = new StubServer();
        String base = server.baseUrl();
        // The SDK server base that the environment settings hold, pointed at the stand-in.
        Field sdkBase = EnvApiManager.class.getDeclaredField("omniSdkBaseUrl");
        sdkBase.setAccessible(true);
        // The server's base URL ends in a slash (HouseAdsTest appends a path to it directly), and
        // that last character is cut off before it goes into the field; the field is static, so
        // null is the target object.
        sdkBase.set(null, base.substring(0, base.length() - 1));
        GameConfig.INSTANCE.setGameId(GAME_ID);
        GameConfig.INSTANCE.setGameKey(GAME_KEY);
        AdRoutes.game(String.valueOf(GAME_ID), GAME_KEY);
        return server;
    }

    /** The app started again: the SDK and the ad networks start empty, what the app stored stays. */
    static void restart() throws Exception {
        // Clears the static sInstance field of each class by reflection, so no SDK or config
        // object from an earlier test is held there; the stub network's own state is reset next.
        for (Class<?> c : new Class<?>[]{WellevexAdSdk.class, AdConfig.class}) {
            Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        StubAdNetwork.reset();
    }

    static Activity gameActivity() {
        // A new activity taken through the whole create, start and resume setup; each call builds
        // a separate one.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds init parameters from the content rating, region number and under-age flag; the app
     * key is the same fixed value in every test.
     */
    static InitParams params(String rating, int region, boolean underAge) {
        InitParams params = new InitParams();
        params.setMaxAdContentRating(rating);
        params.setRegion(region);
        params.setUnderAge(underAge);
        params.setAppKey("max-sdk-key");
        return params;
    }

    /** Records the init result: "completed" or "exit". */
    static final class InitListener implements OnSdkInitCompleteListener {
        /**
         * A CopyOnWriteArrayList, so the SDK can append from its own threads while the test thread
         * reads the list in waitFor conditions.
         */
        final List<String> results = new CopyOnWriteArrayList<>();

        @Override
        public void onCompleted(InitResult initResult) {
            results.add("completed");
        }

        @Override
        public void onExit(InitResult initResult) {
            results.add("exit");
        }
    }

    /** Records the events of every ad listener as "event unitId" (reward: "reward type amount"). */
    static class Events implements OnInterstitialAdListener, OnRewardedAdLoadListener, OnRewardedAdShowListener,
            OnAdPaidEventListener, OnAdListener {
        /**
         * Entries in arrival order; equal events from different listener interfaces share one name
         * (both load callbacks record "loaded", both click callbacks "clicked"), so a list can be
         * compared whichever path fired.
         */
        final List<String> all = new CopyOnWriteArrayList<>();
        /**
         * The ad values from paid events, in the same order as their "paid" entries in all.
         */
        final List<AdValueData> paid = new CopyOnWriteArrayList<>();

        private void add(String event, AdData adData) {
            // A null ad gives the entry "event null" rather than throwing.
            all.add(event + " " + (adData == null ? null : adData.getAdUnitId()));
        }

        boolean has(String event) {
            // Matches a whole entry such as "loaded inter-a", not a prefix.
            return all.contains(event);
        }

        @Override
        public void onAdLoaded(AdData adData) {
            add("loaded", adData);
        }

        @Override
        public void onAdFailedToLoad(AdData adData, WellevexAdError error) {
            add("loadFailed", adData);
        }

        @Override
        public void onRewardedAdLoaded(AdData adData) {
            add("loaded", adData);
        }

        @Override
        public void onRewardedAdFailedToLoaded(AdData adData, WellevexAdError error) {
            add("loadFailed", adData);
        }

        @Override
        public void onAdShowedFullScreenContent(AdData adData) {
            add("showed", adData);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdData adData, WellevexAdError error) {
            add("showFailed", adData);
        }

        @Override
        public void onAdDismissedFullScreenContent(AdData adData) {
            add("dismissed", adData);
        }

        @Override
        public void onAdImpression(AdData adData) {
            add("impression", adData);
        }

        @Override
        public void onAdClick(AdData adData) {
            add("clicked", adData);
        }

        @Override
        public void onRewardedVideoStarted(AdData adData) {
            add("videoStarted", adData);
        }

        @Override
        public void onRewardedVideoCompleted(AdData adData) {
            add("videoCompleted", adData);
        }

        @Override
        public void onUserEarnedReward(AdData adData, WellevexRewardItem item) {
            // No unit id here: the entry is only the type and amount, e.g. "reward Reward 1".
            all.add("reward " + item.getType() + " " + item.getAmount());
        }

        @Override
        public void onPaidEvent(int adType, AdData adData, AdValueData adValue) {
            paid.add(adValue);
            // The ad type number becomes part of the entry name: the tests expect paid1 for
            // interstitials, paid2 for rewarded house ads and paid3 for banners.
            add("paid" + adType, adData);
        }

        @Override
        public void onAdClicked(AdData adData) {
            add("clicked", adData);
        }

        @Override
        public void onAdOpened(AdData adData) {
            add("opened", adData);
        }

        /**
         * Expand and collapse are not recorded, so they never appear in list comparisons.
         */
        @Override
        public void onAdExpanded(AdData adData) {
        }

        @Override
        public void onAdCollapsed(AdData adData) {
        }

        @Override
        public void onAdClosed(AdData adData) {
            add("closed", adData);
        }

        @Override
        public void onAdShowFailed(AdData adData, WellevexAdError adError) {
            add("showFailed", adData);
        }
    }

    /** Runs the main looper and waits for the SDK's worker threads and server calls until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 40-second deadline; with 20 ms sleeps that is at most about 2000 rounds of idling and
        // checking.
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            // Work posted to the main thread, such as listener callbacks, runs only when the
            // Robolectric main looper is idled, so each round drains it before the check.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, failing with "timed out" if the condition still does
        // not hold.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
