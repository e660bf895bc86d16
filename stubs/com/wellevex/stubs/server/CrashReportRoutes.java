/*
 * Stand-in for the crash-report server (a Sentry project, reached through the manifest's DSN): takes envelopes at
 * /api/<project>/envelope/ from the Sentry SDK (gzip) and from the ANR uploader (plain), and answers with the id of
 * the event, read from the envelope's header line.
 */
package com.wellevex.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class CrashReportRoutes {

    private CrashReportRoutes() {
    }

    static void install(StubServer server) {
        server.route("/api/", r -> {
            List<String> auth = r.headers.get("X-Sentry-Auth");
            if (!r.path.endsWith("/envelope/") || auth == null || !auth.get(0).contains("sentry_key=")) {
                return new StubServer.Answer(401, "{\"detail\":\"missing authorization or not an envelope\"}");
            }
            try {
                JSONObject header = new JSONObject(envelope(r).split("\n", 2)[0]);
                return new StubServer.Answer(200, new JSONObject().put("id", header.optString("event_id")).toString());
            } catch (JSONException e) {
                return new StubServer.Answer(400, "{\"detail\":\"invalid envelope header\"}");
            }
        });
    }

    /** The text of an envelope as it was sent, unzipped when the sender compressed it. */
    public static String envelope(StubServer.Received r) throws IOException {
        List<String> encoding = r.headers.get("Content-Encoding");
        byte[] body = r.body;
        if (encoding != null && encoding.contains("gzip")) {
            body = StubServer.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        return new String(body, StandardCharsets.UTF_8);
    }
}
