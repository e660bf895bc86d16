/*
 * Stand-in for the game's word-filter server: /filter/version/check and the word-list download (/filter/lib/).
 * It keeps each list's published versions (black2, black3, white1) and the special characters, and answers a
 * client from the versions its request carries: a list it already has is left out, a version the server knows
 * gets the words to add and delete, any other a full update that the client downloads. A downloaded list is one
 * line: the words joined by U+FFB0, AES-128 (ECB, PKCS5) with the key padded to 16 bytes, in Base64.
 */
package com.wellevex.stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class WordFilterDicts {

    private static final Map<StubServer, WordFilterDicts> BY_SERVER = new ConcurrentHashMap<>();

    /** The list key in the answer for each dict_id of the request. */
    private static final Map<Integer, String> DICT_KEYS = Map.of(2, "black2", 3, "black3");
    /** The key the lists are encrypted with: what the client's key source (ObfucateStringUtil) gives it. */
    private static final String KEY = "";

    private final StubServer server;
    private final Map<String, TreeMap<Integer, List<String>>> dicts = new ConcurrentHashMap<>();
    private volatile JSONObject special;

    private WordFilterDicts(StubServer server) {
        this.server = server;
    }

    static void install(StubServer server) {
        WordFilterDicts dicts = new WordFilterDicts(server);
        BY_SERVER.put(server, dicts);
        server.route("/filter/version/check", dicts::check);
        server.route("/filter/lib/", dicts::lib);
    }

    public static WordFilterDicts of(StubServer server) {
        return BY_SERVER.get(server);
    }

    /** Publishes a version of a list: "black2", "black3" or "white1". */
    public WordFilterDicts publish(String dict, int version, List<String> words) {
        dicts.computeIfAbsent(dict, d -> new TreeMap<>()).put(version, new ArrayList<>(words));
        return this;
    }

    /** Publishes the special characters: the characters to skip and the swap roles. */
    public WordFilterDicts publishSpecialChars(int version, String chars, Map<String, String> roles) {
        JSONObject replace = new JSONObject();
        replace.put("version", version);
        replace.put("specialChar", chars);
        replace.put("specialCharRole", new JSONObject(new TreeMap<>(roles)));
        special = replace;
        return this;
    }

    private StubServer.Answer check(StubServer.Received r) {
        JSONObject request = JSONObject.parseObject(r.bodyText());
        JSONObject answerDicts = new JSONObject();
        for (Object d : request.getJSONArray("dicts")) {
            JSONObject dict = (JSONObject) d;
            String name = DICT_KEYS.get(dict.getIntValue("dict_id"));
            if (name != null) {
                putUpdate(answerDicts, name, dict.getIntValue("version"));
            }
        }
        putUpdate(answerDicts, "white1", request.getIntValue("white_version"));
        JSONObject bean = new JSONObject();
        bean.put("dicts", answerDicts);
        JSONObject replace = special;
        if (replace != null && replace.getIntValue("version") != request.getIntValue("replace_version")) {
            bean.put("replace", replace);
        }
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("desc", "ok");
        answer.put("bean", bean);
        return new StubServer.Answer(200, answer.toJSONString());
    }

    private void putUpdate(JSONObject answerDicts, String name, int clientVersion) {
        TreeMap<Integer, List<String>> versions = dicts.get(name);
        if (versions == null || versions.lastKey() == clientVersion) {
            return;
        }
        int latest = versions.lastKey();
        JSONObject update = new JSONObject();
        update.put("latestVersion", latest);
        List<String> old = versions.get(clientVersion);
        if (old == null) {
            update.put("isFullUpdate", true);
            update.put("libUrl", server.baseUrl() + "filter/lib/" + name + "/" + latest);
        } else {
            List<String> add = new ArrayList<>(versions.get(latest));
            add.removeAll(old);
            List<String> delete = new ArrayList<>(old);
            delete.removeAll(versions.get(latest));
            update.put("isFullUpdate", false);
            update.put("add", add);
            update.put("delete", delete);
        }
        answerDicts.put(name, update);
    }

    private StubServer.Answer lib(StubServer.Received r) {
        String[] parts = r.path.substring("/filter/lib/".length()).split("/");
        TreeMap<Integer, List<String>> versions = dicts.get(parts[0]);
        List<String> words = versions == null || parts.length < 2 ? null : versions.get(Integer.valueOf(parts[1]));
        if (words == null) {
            return new StubServer.Answer(404, "{\"code\":404,\"desc\":\"no such list\"}");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(KEY.getBytes(StandardCharsets.UTF_8), 16), "AES"));
            byte[] line = cipher.doFinal(String.join("\uFFB0", words).getBytes(StandardCharsets.UTF_8));
            return new StubServer.Answer(200, Base64.getEncoder().encode(line), "text/plain; charset=utf-8");
        } catch (Exception e) {
            return new StubServer.Answer(500, "{\"code\":500,\"desc\":\"" + e + "\"}");
        }
    }
}
