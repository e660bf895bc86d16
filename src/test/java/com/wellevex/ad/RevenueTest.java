package com.wellevex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.wellevex.common.bi.OmniCommonBIManager;
import com.wellevex.common.utils.SpUtils;
import com.wellevex.stubs.ads.StubAdNetwork;
import com.wellevex.stubs.analytics.AnalyticsBackend;
import com.wellevex.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Ad revenue: each paid impression is logged to AppsFlyer, Facebook, Firebase and BI, as the switches and opt-out allow. */
@RunWith(RobolectricTestRunner.class)
public class RevenueTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AdTests.start();
        activity = AdTests.gameActivity();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // BI starts once per process: let the next test's app start it again.
        for (String name : new String[]{"logClient", "hadInit"}) {
            Field field = OmniCommonBIManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("hadInit") ? Boolean.FALSE : null);
        }
    }

    /** The events each analytics service got, by name. */
    private static List<String> sent(String service) {
        return AnalyticsBackend.received.stream().filter(e -> e.service.equals(service)).map(e -> e.name)
                .collect(Collectors.toList());
    }

    private void showInterstitial(AdTests.Events events) throws Exception {
        events.all.clear();
        WellevexAdSdk.getInstance().showInterstitialAd(activity, "inter-paid");
        AdTests.waitFor(() -> StubAdNetwork.onScreen() != null && events.has("paid1 inter-paid"));
        StubAdNetwork.onScreen().close();
        AdTests.waitFor(() -> events.has("loaded inter-paid"));
        Thread.sleep(300);
    }

    @Test
    public void paidImpressionsReachTheAnalyticsThatAreOnAndNotOptedOut() throws Exception {
        // The app's start, as the host app and nosdk make it: AppsFlyer started, Facebook named in the manifest.
        AnalyticsBackend.received.clear();
        AppsFlyerLib.getInstance().start(activity, "af-dev-key", null);
        Shadows.shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.facebook.sdk.ApplicationId", "fb-app-id");
        FacebookSdk.sdkInitialize(activity);
        // BI uploads the ad SDK's logs to the stand-in server.
        OmniCommonBIManager.init(activity.getApplication());
        WellevexAdSdk sdk = WellevexAdSdk.getInstance();
        OmniCommonBIManager.addTagUploadUrl("wellevex_ads_sdk", server.baseUrl() + "bi/ads");
        AdTests.Events events = new AdTests.Events();
        sdk.setInterstitialAdListener(events);
        sdk.setOnPaidEventListener(events);
        AdTests.InitListener init = new AdTests.InitListener();
        sdk.init(activity, AdTests.params("G", 0, false), init);
        AdTests.waitFor(() -> !init.results.isEmpty());
        StubAdNetwork.setRevenue("inter-paid", 0.5);
        sdk.loadInterstitialAd(activity, Collections.singletonList("inter-paid"));
        AdTests.waitFor(() -> events.has("loaded inter-paid"));

        showInterstitial(events);
        AdTests.waitFor(() -> sent("appsflyer").contains("af_advalue") && sent("facebook").contains("advalue")
                && sent("firebase").contains("advalue"));
        assertTrue(sent("firebase").contains("PAM_Int_Ad_An_Impression"));
        assertEquals(0.5f, AnalyticsBackend.received.stream().filter(e -> e.name.equals("PAM_Int_Ad_An_Impression"))
                .findFirst().get().params.get("PAM_Int_Ad_An_Impression_Value"));
        assertEquals(0.5f, AnalyticsBackend.received.stream().filter(e -> e.name.equals("af_advalue")).findFirst()
                .get().params.get("af_revenue"));
        AdTests.waitFor(() -> biAdValues() == 1);

        // AppsFlyer switched off: the others still get it.
        sdk.setEnableAppsFlyerLog(activity, false);
        showInterstitial(events);
        assertEquals(1, Collections.frequency(sent("appsflyer"), "af_advalue"));
        assertEquals(2, Collections.frequency(sent("facebook"), "advalue"));
        assertEquals(2, Collections.frequency(sent("firebase"), "advalue"));

        // The user opted out (nosdk's privacy setting): no analytics service gets the revenue.
        SpUtils.putBoolean(activity, "omni_user_opt_out", true);
        sdk.setEnableAppsFlyerLog(activity, true);
        showInterstitial(events);
        assertEquals(1, Collections.frequency(sent("appsflyer"), "af_advalue"));
        assertEquals(2, Collections.frequency(sent("facebook"), "advalue"));
        assertEquals(2, Collections.frequency(sent("firebase"), "advalue"));
        // BI gets every one.
        AdTests.waitFor(() -> biAdValues() == 3);
    }

    /** The ad SDK's BI "advalue" logs that reached the BI server. */
    private long biAdValues() {
        return server.received.stream().filter(r -> r.path.equals("/bi/ads"))
                .mapToLong(r -> r.bodyText().split("\"log_type\":\"advalue\"", -1).length - 1).sum();
    }
}
