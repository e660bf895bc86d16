/*
 * Read-only entry for one recommended game. There are no setters, so within this class only
 * parseList fills the fields, one item per JSON object of the array.
 */
package com.wellevex.nosdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One game of the recommended-games list that the personal center shows.
 */
public class ChannelItem {
    /**
     * Zero when the server omits gameID.
     */
    private int gameId;
    private String gameName = "";
    private String iconUrl = "";
    private String packageName = "";

    public int gameId() {
        return gameId;
    }

    public String gameName() {
        return gameName;
    }

    public String iconUrl() {
        return iconUrl;
    }

    public String packageName() {
        return packageName;
    }

    /** The server's "gamesList" array. */
    public static List<ChannelItem> parseList(JSONArray array) {
        List<ChannelItem> list = new ArrayList<>();
        // A null array gives an empty list; entries that are not objects are skipped rather than
        // failing the parse.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                ChannelItem item = new ChannelItem();
                // The JSON key is gameID while the field is gameId; missing keys give 0 and empty
                // strings.
                item.gameId = json.optInt("gameID");
                item.gameName = json.optString("gameName");
                item.iconUrl = json.optString("iconUrl");
                item.packageName = json.optString("packageName");
                list.add(item);
            }
        }
        return list;
    }
}
