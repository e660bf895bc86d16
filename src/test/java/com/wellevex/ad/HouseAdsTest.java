/*
 * A Robolectric test of house ads: the stub server serves a config with one house ad and one
 * image, init fetches it and stores it in shared preferences, and showDefaultAd then shows it in a
 * dialog. The main looper clock is advanced by hand to step through the close delay, after which
 * the reward is reported, the close button appears and clicking it dismisses the dialog.
 */
package com.wellevex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.wellevex.ad.custom.CountDownProgressBar;
import com.wellevex.stubs.server.AdRoutes;
import com.wellevex.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** House ads: the game's own ads, from the server, shown when no network ad is there. */
@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AdTests.start();
        activity = AdTests.gameActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rewardedHouseAdCountsDownThenRewardsAndCloses() throws Exception {
        // An image path served by the stub server; baseUrl ends in a slash, so the path is
        // appended directly.
        String image = server.baseUrl() + "img/320x480/3366cc.png";
        // Switch on, one house ad house-1 at level 1 with one material whose closeDelay is 3, the
        // seconds stepped through below.
        AdRoutes.game(String.valueOf(AdTests.GAME_ID), AdTests.GAME_KEY).houseAds("{\"defaultAdsSwitch\":1,"
                + "\"version\":\"v1\",\"data\":{\"house-1\":{\"level\":1,\"jumpUrl\":{\"google\":\"com.example.other\"},"
                + "\"materials\":[{\"materialPath\":\"" + image + "\",\"materialId\":\"m-1\",\"closeDelay\":3}]}}}");
        WellevexAdSdk sdk = WellevexAdSdk.getInstance();
        AdTests.Events events = new AdTests.Events();
        sdk.setDefaultRewardedAdShowListener(events);
        sdk.setDefaultAdPaidListener(events);
        AdTests.InitListener init = new AdTests.InitListener();
        sdk.init(activity, AdTests.params("G", 0, false), init);
        // The house ads are fetched after init, and kept once their images are downloaded.
        AdTests.waitFor(() -> activity.getSharedPreferences(activity.getPackageName(), 0)
                .getString("omni_default_ads_remote_config_data", "").contains("house-1"));

        // Type 2, the rewarded type, matching the paid2 entry expected below.
        sdk.showDefaultAd(activity, 2);
        AdTests.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Showed and paid are reported as soon as the dialog is up, before any countdown.
        assertEquals(Arrays.asList("showed house-1", "paid2 house-1"), events.all);
        assertNotNull(((ImageView) dialog.findViewById(com.wellevex.ad.R.id.iv_ad_content)));
        View close = dialog.findViewById(com.wellevex.ad.R.id.close_container);
        CountDownProgressBar countDown = dialog.findViewById(com.wellevex.ad.R.id.count_down_bar);
        // Close is disabled and its icon hidden while the countdown runs.
        assertFalse(close.isEnabled());
        assertEquals(View.GONE, dialog.findViewById(com.wellevex.ad.R.id.iv_close).getVisibility());

        // After 2 of the 3 seconds the countdown is still on and close still disabled.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        assertFalse(close.isEnabled());
        // The third second ends the delay: countdown gone, close icon shown, reward reported.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, countDown.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(com.wellevex.ad.R.id.iv_close).getVisibility());
        assertTrue(events.has("reward wellevex163 0"));

        close.performClick();
        // Runs the main-thread work left by the click before the dialog state is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(events.has("dismissed house-1"));
        // One house ad at a time: closed, the next one can show.
        sdk.showDefaultAd(activity, 2);
        // A new latest dialog shows the second show ran once the first was closed.
        AdTests.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
    }
}
