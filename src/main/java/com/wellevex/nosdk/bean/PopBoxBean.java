/*
 * Holds one popup box from the server and groups a list of them by type. format reads each JSON
 * object into a bean and keys the map by boxType, so callers look a box up directly, for example
 * with BOX_TYPE_PRIVACY. Setters let code change a bean after parsing.
 */
package com.wellevex.nosdk.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A popup box (privacy = boxType 1) that the server lists after login, with whether the user has seen it.
 */
public class PopBoxBean {
    /**
     * The boxType of the privacy box, usable as a key into format's map.
     */
    public static final int BOX_TYPE_PRIVACY = 1;

    private int boxType;
    private int subType;
    private String version = "";
    /**
     * A missing isExist reads as false.
     */
    private boolean isExist;
    /**
     * Ints rather than booleans; missing keys read as 0.
     */
    private int showMailAllow;
    private int defaultMailAllow;
    private boolean forbidUploadAllowSell;
    private String url_1 = "";
    private String url_2 = "";

    public int getBoxType() {
        return boxType;
    }

    public void setBoxType(int boxType) {
        this.boxType = boxType;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public int getShowMailAllow() {
        return showMailAllow;
    }

    public void setShowMailAllow(int showMailAllow) {
        this.showMailAllow = showMailAllow;
    }

    public int getDefaultMailAllow() {
        return defaultMailAllow;
    }

    public void setDefaultMailAllow(int defaultMailAllow) {
        this.defaultMailAllow = defaultMailAllow;
    }

    public boolean isForbidUploadAllowSell() {
        return forbidUploadAllowSell;
    }

    public void setForbidUploadAllowSell(boolean forbidUploadAllowSell) {
        this.forbidUploadAllowSell = forbidUploadAllowSell;
    }

    public String getUrl_1() {
        return url_1;
    }

    public void setUrl_1(String url_1) {
        this.url_1 = url_1;
    }

    public String getUrl_2() {
        return url_2;
    }

    public void setUrl_2(String url_2) {
        this.url_2 = url_2;
    }

    /**
     * The server's "box" array, keyed by boxType.
     */
    public static Map<Integer, PopBoxBean> format(JSONArray array) {
        Map<Integer, PopBoxBean> map = new HashMap<>();
        // A null array gives an empty map; entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            PopBoxBean bean = new PopBoxBean();
            // A missing boxType reads as 0, so all such boxes share key 0.
            bean.boxType = json.optInt("boxType");
            bean.subType = json.optInt("subType");
            bean.version = json.optString("version");
            bean.isExist = json.optBoolean("isExist");
            bean.showMailAllow = json.optInt("showMailAllow");
            bean.defaultMailAllow = json.optInt("defaultMailAllow");
            bean.url_1 = json.optString("url_1");
            bean.url_2 = json.optString("url_2");
            // A later entry with the same boxType replaces an earlier one, so the map holds at
            // most one box per type. For example, two type-1 entries leave only the second.
            map.put(bean.boxType, bean);
        }
        return map;
    }
}
