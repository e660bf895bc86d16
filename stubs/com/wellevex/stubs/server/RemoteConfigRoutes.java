/*
 * Stand-in for the Firebase Remote Config server, part of StubServer: a template is published per project with
 * PUT /v1/projects/{project}/remoteConfig ({"parameters": {key: {"defaultValue": {"value": v}}}}, as the Remote
 * Config REST API takes it), and POST /v1/projects/{project}/namespaces/firebase:fetch answers with that project's
 * values ({"entries": {key: v}, "state": "UPDATE"}, or "NO_TEMPLATE").
 */
package com.wellevex.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RemoteConfigRoutes {

    private static final Map<String, JSONObject> TEMPLATES = new ConcurrentHashMap<>();

    private RemoteConfigRoutes() {
    }

    static void install(StubServer server) {
        server.route("/v1/projects/", r -> {
            String[] parts = r.path.split("/");
            if (parts.length < 4) {
                return new StubServer.Answer(404, "{\"error\":\"no project\"}");
            }
            String project = parts[3];
            if ("PUT".equals(r.method) && r.path.endsWith("/remoteConfig")) {
                JSONObject entries = new JSONObject();
                JSONObject parameters = JSON.parseObject(r.bodyText()).getJSONObject("parameters");
                for (String key : parameters.keySet()) {
                    entries.put(key, parameters.getJSONObject(key).getJSONObject("defaultValue").getString("value"));
                }
                TEMPLATES.put(project, entries);
                return new StubServer.Answer(200, "{\"version\":{\"versionNumber\":\"" + TEMPLATES.size() + "\"}}");
            }
            JSONObject answer = new JSONObject();
            JSONObject entries = TEMPLATES.get(project);
            answer.put("entries", entries == null ? new JSONObject() : entries);
            answer.put("state", entries == null ? "NO_TEMPLATE" : "UPDATE");
            return new StubServer.Answer(200, answer.toJSONString());
        });
    }
}
