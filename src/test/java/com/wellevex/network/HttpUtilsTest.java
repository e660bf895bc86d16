/*
 * Exercises HttpUtils and DownloadUtils by sending real requests to a local StubServer (and, for
 * TLS, to a local HttpsServer) and checking what the server echoed back or recorded. Result turns
 * each asynchronous callback into a future whose value is a prefixed string, so one await both
 * waits and tells success from failure. A fresh StubServer is started before and stopped after
 * every test, so received starts empty and index 0 is the test's first request. Most tests call
 * the echo path, whose JSON answer reports the request's method, query and body.
 */
package com.wellevex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wellevex.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /** Completes with "ok:<content>" or "fail:<code>:<message>". */
    static class Result extends CompletableFuture<String> implements HttpUtils.Callback {
        /**
         * Success is prefixed with "ok:" so that echoed() can check it and then strip exactly
         * three characters before parsing the body.
         */
        @Override
        public void onSuccess(String content) {
            complete("ok:" + content);
        }

        @Override
        public void onFailure(int code, String msg) {
            // The code stays between two colons, so a 404 whose body holds some text becomes
            // "fail:404:<text>", and a test can match both the prefix and the message.
            complete("fail:" + code + ":" + msg);
        }

        String await() throws Exception {
            // The wait is bounded: if neither callback ever fires, get throws TimeoutException
            // after ten seconds and the test fails instead of hanging.
            return get(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Tests read server.received in arrival order to inspect the headers and raw bodies that
     * really went over the wire.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps received empty at the start, so fixed indexes such as get(0)
        // and get(1) point at this test's requests.
        server = new StubServer();
    }

    @After
    public void tearDown() {
        // Runs even when an assertion failed, so a failing test does not leave its server running.
        server.stop();
    }

    /**
     * The failure string doubles as the assertion message, which shows the code and message when a
     * call failed; on success, the text after "ok:" is the echo JSON.
     */
    private JSONObject echoed(String result) throws Exception {
        assertTrue(result, result.startsWith("ok:"));
        return new JSONObject(result.substring(3));
    }

    @Test
    public void getReturnsTheBody() throws Exception {
        Result result = new Result();
        // The query is written straight into the URL, and the echo reports it without the leading
        // "?", as "id=7".
        HttpUtils.get(server.baseUrl() + "echo?id=7", result);
        JSONObject echo = echoed(result.await());
        assertEquals("GET", echo.getString("method"));
        assertEquals("id=7", echo.getString("query"));
    }

    @Test
    public void postSendsParamsAsJsonWithHeadersAndPreHandlerHeaders() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("gameID", 12);
        params.put("name", "a b");
        Result result = new Result();
        // This overload takes a header map and a params map. The echo's body field is itself a
        // JSON string, so it is parsed a second time to read the sent fields, and the number 12
        // comes back as an int.
        HttpUtils.post(server.baseUrl() + "echo", Collections.singletonMap("sessionID", "s1"), params, result);
        JSONObject body = new JSONObject(echoed(result.await()).getString("body"));
        assertEquals(12, body.getInt("gameID"));
        assertEquals("a b", body.getString("name"));
        // Header values arrive as lists, hence the get(0) on the header as well as on received.
        assertEquals("s1", server.received.get(0).headers.get("sessionID").get(0));

        // The pre-handler runs before sending, on the params that are sent (as the signing callers use it).
        Result signed = new Result();
        // The pre-handler builds its header from the size of the request body. params holds two
        // entries, so the header must read "sig-2", which shows it ran on the params that were
        // actually sent and before sending.
        HttpUtils.post(server.baseUrl() + "echo", params, 5000, signed, false,
                request -> request.addHeader("Nosdk-Sign", "sig-" + request.getBody().size()));
        assertEquals("POST", echoed(signed.await()).getString("method"));
        // Index 1 is the second request of this test, the signed post.
        assertEquals("sig-2", server.received.get(1).headers.get("Nosdk-Sign").get(0));
    }

    @Test
    public void postRequestSendsTheFormBodyAsItIs() throws Exception {
        Result result = new Result();
        // The form body must arrive verbatim: "%20" reaching the echo unchanged shows it was
        // neither encoded again nor decoded.
        HttpUtils.postRequest(server.baseUrl() + "echo",
                Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), "a=1&b=x%20y", false,
                result);
        assertEquals("a=1&b=x%20y", echoed(result.await()).getString("body"));
        assertEquals("application/x-www-form-urlencoded",
                server.received.get(0).headers.get("Content-Type").get(0));
    }

    @Test
    public void putRequestSendsTheBytes() throws Exception {
        // A zero byte and 0xff are included so that any text decoding of the body would change it.
        // The received raw bytes must then match exactly.
        byte[] data = {0, 1, 2, (byte) 0xff, 'z'};
        Result result = new Result();
        HttpUtils.putRequest(server.baseUrl() + "echo", Collections.singletonMap("Content-Type", "image/png"), data,
                result);
        assertEquals("PUT", echoed(result.await()).getString("method"));
        assertArrayEquals(data, server.received.get(0).body);
    }

    @Test
    public void failuresReachOnFailure() throws Exception {
        // An HTTP error gives its code and the error body.
        Result notFound = new Result();
        // An unrouted path makes the server answer 404 with an error body containing "no such
        // path", and both reach onFailure.
        HttpUtils.post(server.baseUrl() + "nothing-here", new HashMap<>(), notFound);
        String answer = notFound.await();
        assertTrue(answer, answer.startsWith("fail:404:") && answer.contains("no such path"));

        // No answer within the timeout gives -1.
        server.route("/slow", r -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            return new StubServer.Answer(200, "{}");
        });
        Result slow = new Result();
        HttpUtils.post(server.baseUrl() + "slow", new HashMap<>(), 300, slow);
        answer = slow.await();
        assertTrue(answer, answer.startsWith("fail:-1:") && answer.contains("timed out"));

        // A callback that takes failures as exceptions gets one for an HTTP error.
        CompletableFuture<Exception> failure = new CompletableFuture<>();
        // This Callback overrides the Exception form of onFailure instead of the code form, so the
        // 404 has to show up inside the exception's text.
        HttpUtils.get(server.baseUrl() + "nothing-here", new HttpUtils.Callback() {
            @Override
            public void onSuccess(String content) {
                failure.complete(null);
            }

            @Override
            public void onFailure(Exception e) {
                failure.complete(e);
            }
        });
        // String.valueOf turns the null sent by onSuccess into "null", so a call that wrongly
        // succeeds fails the contains check instead of throwing.
        assertTrue(String.valueOf(failure.get(10, TimeUnit.SECONDS)).contains("404"));
    }

    @Test
    public void downloadFileWritesIntoTheFolder() throws Exception {
        // The folder "cache/sub" inside a fresh temp directory does not exist yet, so the test
        // passes only if the download creates both levels.
        File dir = new File(Files.createTempDirectory("dl").toFile(), "cache/sub");
        CompletableFuture<String> done = new CompletableFuture<>();
        // Progress reports are ignored; only the final callback and the saved content are checked.
        DownloadUtils.downloadFile(server.baseUrl() + "echo?file=1", dir.getPath(), "a.json",
                new DownloadUtils.DownloadListener() {
                    @Override
                    public void onProgress(int current, int total) {
                    }

                    @Override
                    public void onSuccess() {
                        done.complete("ok");
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        done.complete("fail:" + code + ":" + msg);
                    }
                }, false);
        assertEquals("ok", done.get(10, TimeUnit.SECONDS));
        String saved = new String(Files.readAllBytes(new File(dir, "a.json").toPath()), StandardCharsets.UTF_8);
        // The saved file holds the echo JSON, whose query field proves the download requested
        // "file=1".
        assertEquals("file=1", new JSONObject(saved).getString("query"));
    }

    @Test
    public void aCreatedAnswerIsASuccess() throws Exception {
        // A 201 answer must count as success, and its body must pass through unchanged.
        server.route("/created", r -> new StubServer.Answer(201, "{\"id\":1}"));
        Result result = new Result();
        HttpUtils.post(server.baseUrl() + "created", new HashMap<>(), result);
        assertEquals("ok:{\"id\":1}", result.await());
    }

    @Test
    public void aRequestThatIgnoresSslVerificationStillRefusesAnUntrustedCertificate() throws Exception {
        // A self-signed key store loaded from the test resources gives the local HTTPS server its
        // certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/self-signed.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // the URL is built.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            // The content length of 2 matches the two bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        https.start();
        try {
            Result result = new Result();
            // By the test's name, the trailing true asks for SSL verification to be ignored. The
            // answer must still be a failure, so the self-signed certificate is refused anyway.
            HttpUtils.post("https://localhost:" + https.getAddress().getPort() + "/", null, new HashMap<>(), result, true);
            String answer = result.await();
            assertTrue(answer, answer.startsWith("fail:"));
        } finally {
            // stop(0) in finally shuts the HTTPS server at once, even when the assertion failed.
            https.stop(0);
        }
    }
}
