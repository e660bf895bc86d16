package com.wellevex.platform.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One age group of the age gate: the label shown to the user and whether it counts as adult. The
 * type sent to the server is the adult status: 1 adult, 0 not.
 */
public class AgeInfo {

    private static final int TYPE_ADULT = 1;
    private static final int TYPE_MINOR = 0;

    private final boolean adult;
    private final String age;

    public AgeInfo(boolean isAdult, String age) {
        this.adult = isAdult;
        this.age = age;
    }

    public String getAge() {
        return age;
    }

    public int getType() {
        return adult ? TYPE_ADULT : TYPE_MINOR;
    }

    public boolean isAdult() {
        return adult;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("age", age);
            json.put("type", getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static AgeInfo format(JSONObject json) {
        return new AgeInfo(json.optInt("type") == TYPE_ADULT, json.optString("age"));
    }

    public static List<AgeInfo> formatList(JSONArray array) throws JSONException {
        List<AgeInfo> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(format(array.getJSONObject(i)));
        }
        return list;
    }
}
