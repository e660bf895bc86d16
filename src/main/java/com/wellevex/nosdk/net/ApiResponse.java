/*
 * Carries one parsed server reply as plain getters and setters. Text fields start empty, data
 * starts null and serverTime starts at 0. code starts at -1, so a reply whose code was never set
 * fails isSuccess, which is true only for code 0.
 */
package com.wellevex.nosdk.net;

import org.json.JSONObject;

/**
 * One SDK server reply: the api path, the code (0 is success), its description, the extra, the server time and the
 * payload.
 */
public class ApiResponse {
    private String apiPath = "";
    private int code = -1;
    private String description = "";
    private String extra = "";
    private long serverTime;
    private JSONObject data;

    public String getApiPath() {
        return apiPath;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the text set by setDescription, under the name callers read it by.
     */
    public String getMsg() {
        return description;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
