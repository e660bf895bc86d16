/*
 * Builds read-only users from Graph API JSON: the object overload maps one user, and the array
 * overload applies it to each element. There are no setters, so format is the only way to fill a
 * user's fields.
 */
package com.wellevex.nosdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A Facebook user as the Graph API answers it (me, or one of my friends).
 */
public class FacebookUser {
    private String id = "";
    private String name = "";
    private String firstName = "";
    private String lastName = "";
    /**
     * Stays empty when picture or picture.data is missing.
     */
    private String pictureUrl = "";
    private String email = "";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getEmail() {
        return email;
    }

    public static FacebookUser format(JSONObject json) {
        if (json == null) {
            return null;
        }
        FacebookUser user = new FacebookUser();
        // Missing keys read as empty strings.
        user.id = json.optString("id");
        user.name = json.optString("name");
        user.firstName = json.optString("first_name");
        user.lastName = json.optString("last_name");
        user.email = json.optString("email");
        JSONObject picture = json.optJSONObject("picture");
        // Walks the nested picture.data.url form; if either level is missing the url stays empty.
        JSONObject data = picture == null ? null : picture.optJSONObject("data");
        user.pictureUrl = data == null ? "" : data.optString("url");
        return user;
    }

    public static List<FacebookUser> format(JSONArray array) {
        List<FacebookUser> list = new ArrayList<>();
        // A null array gives an empty list; elements that are not objects are dropped.
        for (int i = 0; array != null && i < array.length(); i++) {
            FacebookUser user = format(array.optJSONObject(i));
            if (user != null) {
                list.add(user);
            }
        }
        return list;
    }
}
