/*
 * Tests the BI logging pipeline of OmniCommonBIManager and BIFileManagerImpl. In the first test,
 * events logged per tag are uploaded as JSON arrays to URLs built from the manifest base URL, or
 * to a URL set for the tag. A failed upload is resent with the same body, and uploaded files are
 * deleted. The second test builds an oversized log file directly on disk and checks that the file
 * manager splits it without losing or breaking any record. The third checks the common data
 * BILogCreator builds when the manifest has no meta-data.
 */
package com.wellevex.bi;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.wellevex.bi.core.manager.impl.BIFileManagerImpl;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BIUploadTest {

    /**
     * Only the upload test sets it; the split test needs no server.
     */
    private StubServer server;

    private List<StubServer.Received> received(String path) {
        return server.received.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    @Test
    public void loggedEventsAreUploadedOnceAndAFailedUploadIsSentAgain() throws Exception {
        server = new StubServer();
        // This upload URL fails the first time and takes the logs the second time.
        AtomicInteger flakyCalls = new AtomicInteger();
        // The route handler may run on a server thread, so an AtomicInteger counts the calls. Call
        // 1 answers 500, and every later call answers 200 with code 0.
        server.route("/flaky/", r -> flakyCalls.incrementAndGet() == 1
                ? new StubServer.Answer(500, "{\"code\":500}") : new StubServer.Answer(200, "{\"code\":0}"));
        Application app = RuntimeEnvironment.getApplication();
        // The manifest meta-data that BISdkConfig reads, pointed at the stand-in server.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.wellevex.common.bi.baseUploadUrl", server.baseUrl() + "bi/");

        // Init runs after the meta-data is set, so the base upload URL it reads points at this
        // server.
        OmniCommonBIManager.init(app);
        // The tag game maps to the action game.event. With the base URL …/bi/, its logs go to
        // /bi/game.event.
        OmniCommonBIManager.addTagUploadAction("game", "game.event");
        // push_sdk gets a full URL instead, which does not use the base URL and leads to the route
        // that fails first.
        OmniCommonBIManager.addTagUploadUrl("push_sdk", server.baseUrl() + "flaky/push");
        OmniCommonBIManager.logEvent("game", "level_end", Collections.singletonMap("level", 3), false);
        OmniCommonBIManager.logEvent("push_sdk", "push_show", null, false);

        // The loop allows up to 60 s for the scheduled uploads: one game upload, plus a push
        // upload that fails and is retried.
        long end = System.currentTimeMillis() + 60_000;
        while ((received("/bi/game.event").isEmpty() || received("/flaky/push").size() < 2)
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Three more scheduled runs (period 1 s) send nothing again.
        Thread.sleep(3000);

        List<StubServer.Received> game = received("/bi/game.event");
        // Only one game upload, even with further scheduled runs, shows the uploaded file is not
        // sent again.
        assertEquals(1, game.size());
        // Each body is a JSON array of records. The event name is in log_type, and the params map
        // is merged into the record, so level arrives as 3.
        JSONArray logs = new JSONArray(game.get(0).bodyText());
        assertEquals(1, logs.length());
        JSONObject log = logs.getJSONObject(0);
        assertEquals("level_end", log.getString("log_type"));
        assertEquals(3, log.getInt("level"));
        assertEquals("ANDROID", log.getString("platform"));

        List<StubServer.Received> push = received("/flaky/push");
        assertEquals(2, push.size());
        // The retry sends the same body as the failed attempt, so the failed file was kept
        // unchanged and not rebuilt.
        assertEquals(push.get(0).bodyText(), push.get(1).bodyText());
        assertEquals("push_show", new JSONArray(push.get(1).bodyText()).getJSONObject(0).getString("log_type"));

        // Uploaded files are deleted.
        File logDir = app.getDir("OmniBILog", Context.MODE_PRIVATE);
        // Both tag directories end up empty, the retried push file included.
        assertEquals(0, new File(logDir, "game").list().length);
        assertEquals(0, new File(logDir, "push_sdk").list().length);
        server.stop();
    }

    @Test
    public void aBigLogFileIsSplitWithEveryRecordKeptWhole() throws Exception {
        // The file manager is rooted at its own directory in the cache, apart from the app's BI
        // log directory.
        File biDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bi-split");
        File tagDir = new File(biDir, "game");
        tagDir.mkdirs();
        // A file over 1 MiB left by an earlier run; the 1 MiB read ends inside a Chinese character.
        StringBuilder logs = new StringBuilder();
        int count = 0;
        // Records are appended until at least 1200 KiB is written, so count ends as the number of
        // records, numbered 0 to count − 1. Each record holds multi-byte UTF-8 text.
        for (int bytes = 0; bytes < 1200 * 1024; count++) {
            String record = "{\"n\":" + count + ",\"text\":\"玩家胜利\"},\n";
            logs.append(record);
            bytes += record.getBytes(StandardCharsets.UTF_8).length;
        }
        Files.write(new File(tagDir, "1.log").toPath(), logs.toString().getBytes(StandardCharsets.UTF_8));

        // The test relies on construction alone to process the oversized file. It then waits, for
        // up to 30 s, until no .temp file remains in the tag directory.
        BIFileManagerImpl fileManager = new BIFileManagerImpl(biDir.getPath());
        long end = System.currentTimeMillis() + 30_000;
        while (tagDir.list((dir, name) -> name.endsWith(".temp")).length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        List<String> paths = new ArrayList<>();
        // The callback collects the path of every upload file for the tag; each file is parsed
        // below as a JSON array.
        fileManager.readUploadLog("game", (tag, log, path) -> paths.add(path));
        List<Integer> numbers = new ArrayList<>();
        for (String path : paths) {
            String content = fileManager.getFileContent(path);
            // A null content is read as an empty array, so a file that cannot be read adds no
            // records rather than throwing here.
            JSONArray records = new JSONArray(content == null ? "[]" : content);
            for (int i = 0; i < records.length(); i++) {
                // A record cut inside a multi-byte character would fail this check or the JSON
                // parse above.
                assertEquals("玩家胜利", records.getJSONObject(i).getString("text"));
                numbers.add(records.getJSONObject(i).getInt("n"));
            }
        }
        Collections.sort(numbers);
        // The record count matches the number written and the largest n is count − 1, so the split
        // lost no records.
        assertEquals(count, numbers.size());
        assertEquals(count - 1, (int) numbers.get(count - 1));
    }

    @Test
    public void commonDataWithoutManifestMetaDataNamesTheClientApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Meta-data set to null, which tests the path where the manifest has no meta-data bundle
        // at all.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        assertEquals("app", com.wellevex.common.bi.utils.BILogCreator.createCommonData(app).get("client"));
    }
}
