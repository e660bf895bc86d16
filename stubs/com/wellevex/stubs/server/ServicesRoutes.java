/*
 * Stand-in for the nosdk services' paths, part of StubServer: the ANR detection switch of a registered game (from the
 * "anrSwitch" of its init config, 0 when absent) and the log host's upload of Logan day files, which answers with
 * the name and the size of the file part it got.
 */
package com.wellevex.stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ServicesRoutes {

    private static final Pattern FILE_PART =
            Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"\r\n(?:[^\r\n]+\r\n)*\r\n", Pattern.DOTALL);

    private ServicesRoutes() {
    }

    static void install(StubServer server) {
        server.route("/login/anr/switch", r -> NosdkRoutes.answer(r, (game, body) -> {
            JSONObject answer = new JSONObject();
            answer.put("anrSwitch", JSON.parseObject(game[1]).getIntValue("anrSwitch"));
            return answer;
        }));
        server.route("/gate/upload/log", r -> {
            List<String> type = r.headers.get("Content-Type");
            String text = new String(r.body, StandardCharsets.ISO_8859_1);
            Matcher file = FILE_PART.matcher(text);
            int boundary = type == null ? -1 : type.get(0).indexOf("boundary=");
            if (r.headers.get("Nosdk-Sign") == null || boundary < 0 || !file.find()) {
                return NosdkRoutes.wrap("gate/upload/log", 400, "no signed file part", null);
            }
            int end = text.indexOf("\r\n--" + type.get(0).substring(boundary + 9), file.end());
            if (end < 0) {
                return NosdkRoutes.wrap("gate/upload/log", 400, "file part not closed", null);
            }
            JSONObject answer = new JSONObject();
            answer.put("name", file.group(1));
            answer.put("size", end - file.end());
            return NosdkRoutes.wrap("gate/upload/log", 0, "success", answer);
        });
    }
}
