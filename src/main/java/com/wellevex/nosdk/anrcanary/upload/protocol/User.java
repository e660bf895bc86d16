package com.wellevex.nosdk.anrcanary.upload.protocol;

import java.util.Map;

/**
 * The user of an ANR event: an id and extra data.
 */
public class User {
    private String id = "";
    private Map<String, String> data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
