/*
 * Stand-in for the chat server (EnvApiManager.chatHttpsBaseUrl, nosdk/chat/ChatClient), installed on StubServer.
 * Every request is a JSON POST answered with {code, msg, data}. Login opens a session for userId and token, where the
 * token is the SDK login token that the SDK server (NosdkRoutes) handed out to that user's account; the other paths
 * need them. A message goes into the inbox of the user it is sent to, or of every other member of the
 * sender's world room; a pull empties the puller's inbox. World rooms are made when a user needs one of a
 * language and all of them are full.
 */
package com.wellevex.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChatServer {
    static final int ROOM_SIZE = 50;
    static final int PAGE_SIZE = 20;

    private interface Action {
        JSONObject run(String userId, JSONObject request) throws JSONException, Failure;
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class Room {
        final String id;
        final int lang;
        final Set<String> members = new LinkedHashSet<>();

        Room(String id, int lang) {
            this.id = id;
            this.lang = lang;
        }
    }

    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<JSONObject>> inboxes = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Room> roomOf = new HashMap<>();

    static void install(StubServer server) {
        ChatServer chat = new ChatServer();
        server.route("/chat/login", r -> chat.answer(r, false, chat::login));
        server.route("/chat/logout", r -> chat.answer(r, true, (user, req) -> {
            chat.sessions.remove(user);
            chat.leave(user);
            return new JSONObject();
        }));
        server.route("/chat/msg/send", r -> chat.answer(r, true, chat::send));
        server.route("/chat/msg/pull", r -> chat.answer(r, true, (user, req) -> {
            List<JSONObject> inbox = chat.inboxes.remove(user);
            return new JSONObject().put("list", new JSONArray(inbox == null ? new ArrayList<>() : inbox));
        }));
        server.route("/chat/room/list", r -> chat.answer(r, true, chat::roomList));
        server.route("/chat/room/join", r -> chat.answer(r, true, (user, req) -> {
            if (chat.roomOf.containsKey(user)) throw new Failure(2, "already in a world room");
            return chat.enter(user, req);
        }));
        server.route("/chat/room/change", r -> chat.answer(r, true, (user, req) -> {
            if (!chat.roomOf.containsKey(user)) throw new Failure(3, "not in a world room");
            if (req.optString("roomId").isEmpty()) throw new Failure(1, "missing roomId");
            return chat.enter(user, req);
        }));
    }

    private synchronized StubServer.Answer answer(StubServer.Received r, boolean needsSession, Action action) {
        int code = 0;
        String msg = "ok";
        JSONObject data = new JSONObject();
        try {
            JSONObject request = new JSONObject(r.bodyText());
            String user = request.optString("userId");
            if (needsSession && (user.isEmpty() || !request.optString("token").equals(sessions.get(user)))) {
                throw new Failure(401, "not logged in");
            }
            data = action.run(user, request);
        } catch (Failure f) {
            code = f.code;
            msg = f.getMessage();
        } catch (JSONException e) {
            code = 1;
            msg = "bad request: " + e.getMessage();
        }
        return new StubServer.Answer(200, "{\"code\":" + code + ",\"msg\":" + Routes.quote(msg) + ",\"data\":" + data + "}");
    }

    private JSONObject login(String user, JSONObject req) throws JSONException, Failure {
        for (String field : new String[]{"gameId", "userId", "token"}) {
            if (req.optString(field).isEmpty()) throw new Failure(1, "missing " + field);
        }
        com.alibaba.fastjson.JSONObject account = NosdkRoutes.account(req.getString("token"));
        if (account == null || !user.equals(account.getString("aid"))) throw new Failure(401, "token invalid");
        sessions.put(user, req.getString("token"));
        Room room = roomOf.get(user);
        if (room == null && req.optBoolean("worldAllot")) room = join(user, allot(0));
        return new JSONObject().put("userId", user).put("roomId", room == null ? "" : room.id);
    }

    private JSONObject send(String user, JSONObject req) throws JSONException, Failure {
        String to = req.optString("dialogueId");
        String content = req.optString("content");
        if (to.isEmpty() || content.isEmpty()) throw new Failure(1, "missing dialogueId or content");
        long time = System.currentTimeMillis();
        boolean isDialogue = req.optBoolean("isDialogue", true);
        JSONObject message = new JSONObject().put("senderId", user).put("isDialogue", isDialogue)
                .put("content", content).put("time", time);
        if (isDialogue) {
            inboxes.computeIfAbsent(to, k -> new ArrayList<>()).add(message.put("dialogueId", user));
        } else {
            Room room = roomOf.get(user);
            if (room == null || !room.id.equals(to)) throw new Failure(3, "not in the world room " + to);
            message.put("dialogueId", to);
            for (String member : room.members) {
                if (!member.equals(user)) inboxes.computeIfAbsent(member, k -> new ArrayList<>()).add(message);
            }
        }
        return new JSONObject().put("time", time);
    }

    private JSONObject roomList(String user, JSONObject req) throws JSONException {
        int lang = req.optInt("lang");
        int page = Math.max(1, req.optInt("page", 1));
        List<Room> ofLang = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.lang == lang) ofLang.add(room);
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(ofLang.size(), page * PAGE_SIZE); i++) {
            Room room = ofLang.get(i);
            list.put(new JSONObject().put("roomId", room.id).put("lang", room.lang).put("memberCount", room.members.size()));
        }
        return new JSONObject().put("page", page).put("totalPage", (ofLang.size() + PAGE_SIZE - 1) / PAGE_SIZE)
                .put("list", list);
    }

    /** Puts the user in the room roomId, or in a room of the language lang when roomId is empty. */
    private JSONObject enter(String user, JSONObject req) throws JSONException, Failure {
        String roomId = req.optString("roomId");
        Room room = roomId.isEmpty() ? allot(req.optInt("lang")) : rooms.get(roomId);
        if (room == null) throw new Failure(4, "no world room " + roomId);
        if (room != roomOf.get(user) && room.members.size() >= ROOM_SIZE) throw new Failure(5, "world room full");
        return new JSONObject().put("roomId", join(user, room).id);
    }

    private Room allot(int lang) {
        int count = 0;
        for (Room room : rooms.values()) {
            if (room.lang != lang) continue;
            if (room.members.size() < ROOM_SIZE) return room;
            count++;
        }
        Room room = new Room(lang + "-" + (count + 1), lang);
        rooms.put(room.id, room);
        return room;
    }

    private Room join(String user, Room room) {
        leave(user);
        room.members.add(user);
        roomOf.put(user, room);
        return room;
    }

    private void leave(String user) {
        Room room = roomOf.remove(user);
        if (room != null) room.members.remove(user);
    }
}
