/*
 * Tests the SDK's FirebaseRemoteConfig wrapper end to end against a local StubServer. The Firebase
 * client is pointed at the server, and a template with four parameters, each held as a string, is
 * PUT to it. The wrapper's init, fetchAndActivate and typed getters must then return those values
 * converted to their types. The test also checks the defaults for a missing key and for a value
 * that cannot be converted.
 */
package com.wellevex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.wellevex.ad.config.FirebaseRemoteConfig;
import com.wellevex.ad.listener.OnFirebaseRemoteConfigFetchCallback;
import com.wellevex.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's Firebase Remote Config calls: fetch and activate, then typed values. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void fetchedValuesAreReadAsTheirTypes() throws Exception {
        StubServer server = new StubServer();
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        // Set before the wrapper's init, so that its fetch goes to the local server.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.setServerUrl(server.baseUrl());
        // The project's template, as published to Remote Config.
        HttpURLConnection put = (HttpURLConnection) new URL(server.baseUrl() + "v1/projects/" + app.getPackageName()
                + "/remoteConfig").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            // Every value in the template is a string; converting them is left to the typed
            // getters.
            out.write(("{\"parameters\":{\"title\":{\"defaultValue\":{\"value\":\"Skip\"}},"
                    + "\"hard_mode\":{\"defaultValue\":{\"value\":\"true\"}},\"ratio\":{\"defaultValue\":{\"value\":\"0.75\"}},"
                    + "\"lives\":{\"defaultValue\":{\"value\":\"5\"}}}}").getBytes(StandardCharsets.UTF_8));
        }
        // A 200 confirms the template is stored before the fetch asks for it.
        assertEquals(200, put.getResponseCode());

        FirebaseRemoteConfig.init(app, 0);
        // The callback may add from another thread while the test thread polls, so a thread-safe
        // list is used.
        List<String> results = new CopyOnWriteArrayList<>();
        FirebaseRemoteConfig.fetchAndActivate(new OnFirebaseRemoteConfigFetchCallback() {
            @Override
            public void onSuccess(boolean configUpdate) {
                results.add("updated " + configUpdate);
            }

            @Override
            public void onFailed(String msg) {
                results.add("failed " + msg);
            }
        });
        AdTests.waitFor(() -> !results.isEmpty());
        // true means activation changed the active config.
        assertEquals("updated true", results.get(0));
        assertEquals("Skip", FirebaseRemoteConfig.getString("title"));
        assertTrue(FirebaseRemoteConfig.getBoolean("hard_mode"));
        assertEquals(0.75, FirebaseRemoteConfig.getDouble("ratio"), 0.0);
        assertEquals(5L, FirebaseRemoteConfig.getLong("lives"));
        // A missing key reads as the empty string.
        assertEquals("", FirebaseRemoteConfig.getString("missing"));
        // A value that is not a number, "Skip", reads as 0 through getLong.
        assertEquals(0L, FirebaseRemoteConfig.getLong("title"));
        server.stop();
    }
}
