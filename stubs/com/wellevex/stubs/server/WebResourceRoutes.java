/*
 * Stand-in for the web resource server of OmniWeb pages (nosdk/web/cache: a preload config and the zip of a page's
 * files), part of StubServer. Both are made from the query: page (the page URL), version, and protocol ("1": files
 * matched by name; "2": files listed by URL in resource_files, with their response headers).
 *   /webres/config?page=..&version=..&protocol=..  the config JSON
 *   /webres/zip?page=..&version=..                 a zip of index.html and app.js that name the page and version
 */
package com.wellevex.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class WebResourceRoutes {

    private WebResourceRoutes() {
    }

    static void install(StubServer server) {
        server.route("/webres/config", r -> {
            Map<String, String> q = query(r.query);
            String page = q.get("page");
            String version = q.getOrDefault("version", "1");
            String protocol = q.getOrDefault("protocol", "1");
            if (page == null || page.isEmpty()) {
                return new StubServer.Answer(400, "{\"error\":\"page missing\"}");
            }
            try {
                JSONObject config = new JSONObject();
                config.put("name", "page-" + Math.abs(page.hashCode()));
                config.put("web_url", page);
                config.put("version", version);
                config.put("protocolVersion", protocol);
                config.put("resource", server.baseUrl() + "webres/zip?page=" + encode(page) + "&version=" + version);
                if (!"1".equals(protocol)) {
                    JSONObject files = new JSONObject();
                    files.put(page.replaceAll("[?#].*", ""), new JSONObject().put("file", "index.html")
                            .put("headers", new JSONObject().put("X-Page-Version", version)));
                    files.put(page.replaceAll("[?#].*", "").replaceAll("[^/]*$", "") + "app.js",
                            new JSONObject().put("file", "app.js"));
                    config.put("resource_files", files);
                }
                return new StubServer.Answer(200, config.toString());
            } catch (JSONException e) {
                return new StubServer.Answer(400, "{\"error\":\"page missing\"}");
            }
        });
        server.route("/webres/zip", r -> {
            Map<String, String> q = query(r.query);
            String page = q.get("page");
            if (page == null) {
                return new StubServer.Answer(400, "{\"error\":\"page missing\"}");
            }
            String version = q.getOrDefault("version", "1");
            return new StubServer.Answer(200, zip(
                    "index.html", "<html><head><script src=\"app.js\"></script></head><body>" + page + " v" + version + "</body></html>",
                    "app.js", "var pageVersion = '" + version + "';"), "application/zip");
        });
    }

    private static byte[] zip(String... nameAndText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
