package com.wellevex.bi;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.wellevex.common.bi.OmniCommonBIManager;
import com.wellevex.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BIUploadTest {

    private StubServer server;

    private List<StubServer.Received> received(String path) {
        return server.received.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    @Test
    public void loggedEventsAreUploadedOnceAndAFailedUploadIsSentAgain() throws Exception {
        server = new StubServer();
        // This upload URL fails the first time and takes the logs the second time.
        AtomicInteger flakyCalls = new AtomicInteger();
        server.route("/flaky/", r -> flakyCalls.incrementAndGet() == 1
                ? new StubServer.Answer(500, "{\"code\":500}") : new StubServer.Answer(200, "{\"code\":0}"));
        Application app = RuntimeEnvironment.getApplication();
        // The manifest meta-data that BISdkConfig reads, pointed at the stand-in server.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.wellevex.common.bi.baseUploadUrl", server.baseUrl() + "bi/");

        OmniCommonBIManager.init(app);
        OmniCommonBIManager.addTagUploadAction("game", "game.event");
        OmniCommonBIManager.addTagUploadUrl("push_sdk", server.baseUrl() + "flaky/push");
        OmniCommonBIManager.logEvent("game", "level_end", Collections.singletonMap("level", 3), false);
        OmniCommonBIManager.logEvent("push_sdk", "push_show", null, false);

        long end = System.currentTimeMillis() + 60_000;
        while ((received("/bi/game.event").isEmpty() || received("/flaky/push").size() < 2)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Three more scheduled runs (period 1 s) send nothing again.
        Thread.sleep(3000);

        List<StubServer.Received> game = received("/bi/game.event");
        assertEquals(1, game.size());
        JSONArray logs = new JSONArray(game.get(0).bodyText());
        assertEquals(1, logs.length());
        JSONObject log = logs.getJSONObject(0);
        assertEquals("level_end", log.getString("log_type"));
        assertEquals(3, log.getInt("level"));
        assertEquals("ANDROID", log.getString("platform"));

        List<StubServer.Received> push = received("/flaky/push");
        assertEquals(2, push.size());
        assertEquals(push.get(0).bodyText(), push.get(1).bodyText());
        assertEquals("push_show", new JSONArray(push.get(1).bodyText()).getJSONObject(0).getString("log_type"));

        // Uploaded files are deleted.
        File logDir = app.getDir("OmniBILog", Context.MODE_PRIVATE);
        assertEquals(0, new File(logDir, "game").list().length);
        assertEquals(0, new File(logDir, "push_sdk").list().length);
        server.stop();
    }
}
