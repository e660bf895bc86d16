/*
 * Converts one age-group choice to and from org.json. fromJson and formatList read the server's
 * keys, and toJson writes the same three keys back, so an item round-trips. The copy constructor
 * duplicates an item without going through JSON.
 */
package com.wellevex.nosdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One age group of the age gate: the age text shown, its type (2 adult, 3 pre-adult, -1 unknown) and its rating.
 */
public class AgeGateItem {
    private String age = "";
    private int type = -1;
    private String ageRating = "";

    public AgeGateItem() {
    }

    /**
     * Copies every field, so later setter calls on either object leave the other unchanged.
     */
    public AgeGateItem(AgeGateItem other) {
        age = other.age;
        type = other.type;
        ageRating = other.ageRating;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public void setAgeRating(String ageRating) {
        this.ageRating = ageRating;
    }

    /**
     * Only type 2 counts; 3 (pre-adult) and the -1 default both give false.
     */
    public boolean isAdult() {
        return type == 2;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A failing put is swallowed and the object is returned with whatever was written so
            // far.
            json.put("age", age).put("type", type).put("ageRating", ageRating);
        } catch (Exception ignored) {
        }
        return json;
    }

    public static AgeGateItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        AgeGateItem item = new AgeGateItem();
        item.age = json.optString("age");
        // A missing or non-numeric type falls back to -1, the unknown type; missing strings read
        // as empty.
        item.type = json.optInt("type", -1);
        item.ageRating = json.optString("ageRating");
        return item;
    }

    public static List<AgeGateItem> formatList(JSONArray array) {
        List<AgeGateItem> list = new ArrayList<>();
        // A null array yields an empty list; entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            AgeGateItem item = fromJson(array.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
