/*
 * Checks that AnrCanary detects a blocked main thread and uploads the report as a Sentry envelope
 * to a test server named by the manifest's DSN. setUp ends any running trace and clears
 * AnrCanary's static appContext by reflection, so each test can init again with its own app. The
 * first test blocks the main thread itself by waiting in blockMainThread, which is why that frame
 * must top the reported stack. The others build a report directly through AnrUploadManager and
 * check the retry of a failed upload and the envelope item length. Reports wait as files in the
 * omni_anr_track app dir until they are sent.
 */
package com.wellevex.nosdk.anrcanary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.wellevex.nosdk.anrcanary.upload.AnrUploadManager;
import com.wellevex.stubs.server.CrashReportRoutes;
import com.wellevex.stubs.server.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnrCanaryTest {

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        app = RuntimeEnvironment.getApplication();
        // AnrCanary starts once a process; another test's start (with its own app and settings) is undone here.
        AnrCanary.endTrace(null);
        java.lang.reflect.Field started = AnrCanary.class.getDeclaredField("appContext");
        started.setAccessible(true);
        started.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Points the manifest's DSN at the stand-in server, project {@code project}. */
    private void dsn(String project) {
        // The DSN's user part anrkey becomes sentry_key in the auth header, and its path names the
        // project, so project 7 posts to /api/7/envelope/.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("io.sentry.dsn", server.baseUrl().replace("http://", "http://anrkey@") + project);
    }

    private List<StubServer.Received> envelopes(String project) {
        return server.received.stream().filter(r -> r.path.equals("/api/" + project + "/envelope/"))
                .collect(Collectors.toList());
    }

    private void waitFor(String project, int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Returns on timeout as well, leaving the count to the caller's assert.
        while (envelopes(project).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /** Keeps the main thread (this test's) busy until the report arrives, and {@code afterMs} longer. */
    private void blockMainThread(String project, long afterMs) throws InterruptedException {
        // Sleeping on the test thread, which runs the main looper, is the block; it waits up to 60
        // s for the report.
        waitFor(project, 1, 60_000);
        Thread.sleep(afterMs);
    }

    private File trackDir() {
        return app.getDir("omni_anr_track", Context.MODE_PRIVATE);
    }

    @Test
    public void aMainThreadBlockedPastTheThresholdIsUploadedOnceWithItsStack() throws Exception {
        dsn("7");
        AnrCanary.init(app, "1.21.0.1");
        AnrCanary.setSdkInit(true);
        // Tracing starts after init and setSdkInit, so the report's user data shows IsSdkInit
        // true.
        AnrCanary.startTrace(app);
        try {
            // A main thread that keeps running the looper is not reported.
            long end = System.currentTimeMillis() + 3000;
            // Idling the looper every 50 ms for 3 s keeps it moving, so no envelope is expected.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(0, envelopes("7").size());

            // One block is reported once, however long it lasts.
            blockMainThread("7", 2000);
            // Running the looper after the block, then waiting another second, gives a second
            // report time to appear if one block were counted twice.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
        } finally {
            // In finally, so the trace stops even when an assert fails.
            AnrCanary.endTrace(app);
        }

        List<StubServer.Received> sent = envelopes("7");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).headers.get("X-Sentry-Auth").get(0).contains("sentry_key=anrkey"));
        // Three lines: the envelope header with event_id, the item header with type and length,
        // then the event JSON. The limit of 3 keeps the event whole.
        String[] lines = CrashReportRoutes.envelope(sent.get(0)).split("\n", 3);
        com.alibaba.fastjson.JSONObject event = com.alibaba.fastjson.JSON.parseObject(lines[2]);
        assertEquals(com.alibaba.fastjson.JSON.parseObject(lines[0]).getString("event_id"), event.getString("event_id"));
        assertEquals("event", com.alibaba.fastjson.JSON.parseObject(lines[1]).getString("type"));

        // The threads come from the dump, the blocked main thread first, with the frame that blocked it.
        JSONObject main = event.getJSONObject("threads").getJSONArray("values").getJSONObject(0);
        // Robolectric runs the main looper on the test thread, so the main thread's name is this
        // thread's.
        assertEquals(Looper.getMainLooper().getThread().getName(), main.getString("name"));
        assertTrue(main.getJSONObject("stacktrace").getJSONArray("frames").getJSONObject(0).getString("function")
                .contains("AnrCanaryTest.blockMainThread"));
        assertTrue(event.getJSONObject("message").getString("formatted").contains("java.lang.Thread.sleep"));
        // IsSdkLogin is false because no login took place.
        assertEquals("true", event.getJSONObject("user").getJSONObject("data").getString("IsSdkInit"));
        assertEquals("false", event.getJSONObject("user").getJSONObject("data").getString("IsSdkLogin"));
        assertEquals("1.21.0.1", event.getJSONObject("tags").getString("sdk_version"));
        // The message in progress is the last breadcrumb before the end mark.
        String crumbs = event.getJSONArray("breadcrumbs").toJSONString();
        assertTrue(crumbs, crumbs.contains("\"category\":\"Current\""));
        // Sent files are deleted.
        assertEquals(0, trackDir().list().length);
    }

    @Test
    public void anEnvelopeThatFailsToUploadIsKeptAndSentByTheScanAtStart() throws Exception {
        dsn("9");
        AtomicInteger calls = new AtomicInteger();
        // The first request under /api/9/ gets 503 and every later one gets 200, so the first
        // upload fails and its file stays.
        server.route("/api/9/", r -> calls.incrementAndGet() == 1
                ? new StubServer.Answer(503, "{\"detail\":\"busy\"}") : new StubServer.Answer(200, "{\"id\":\"x\"}"));
        AnrUploadManager.init(app);
        StackTraceElement[] stack = {new StackTraceElement("com.game.Loop", "frame", "Loop.java", 42)};
        JSONObject json = new JSONObject();
        json.put("is_app_create", true);
        // A report with a stack and extra JSON but no trace dump; is_app_create appears in the
        // user data as IsAppCreate.
        AnrUploadManager.createAnrTrackUploadInfo(app, null, stack, null, null, null, null, json, true);
        waitFor("9", 1, 5000);
        // Half a second more lets the failed upload finish before the dir is listed.
        Thread.sleep(500);
        String[] kept = trackDir().list();
        // The failed report is kept as one file, named by its event_id.
        assertEquals(1, kept.length);

        // The scan that init starts 5 s on sends what earlier uploads left.
        waitFor("9", 2, 10_000);
        Thread.sleep(500);
        List<StubServer.Received> sent = envelopes("9");
        assertEquals(2, sent.size());
        // The retry sends the same body as the failed attempt.
        assertEquals(sent.get(0).bodyText(), sent.get(1).bodyText());
        assertEquals(0, trackDir().list().length);
        // Without a trace dump, the one thread is the main thread with the given stack.
        JSONObject event = com.alibaba.fastjson.JSON.parseObject(sent.get(1).bodyText().split("\n", 3)[2]);
        assertEquals(kept[0], event.getString("event_id"));
        // The message is the frame in StackTraceElement.toString form.
        assertEquals("com.game.Loop.frame(Loop.java:42)", event.getJSONObject("message").getString("formatted"));
        assertEquals("true", event.getJSONObject("user").getJSONObject("data").getString("IsAppCreate"));
    }

    @Test
    public void theEnvelopeItemLengthIsTheEventsUtf8ByteCount() throws Exception {
        dsn("11");
        AnrUploadManager.init(app);
        StackTraceElement[] stack = {new StackTraceElement("com.game.Loop", "frame", "Loop.java", 42)};
        // The message has non-ASCII characters, so its UTF-8 byte count differs from its char
        // count, and the header length must count bytes.
        AnrUploadManager.createAnrTrackUploadInfo(app, null, stack, "Die App reagiert nicht: Spielfläche", null, null,
                null, new JSONObject(), false);
        waitFor("11", 1, 5000);
        String[] lines = CrashReportRoutes.envelope(envelopes("11").get(0)).split("\n", 3);
        assertEquals(lines[2].getBytes(java.nio.charset.StandardCharsets.UTF_8).length,
                com.alibaba.fastjson.JSON.parseObject(lines[1]).getIntValue("length"));
    }
}
