package com.wellevex.platform.bean;

import org.json.JSONObject;

/**
 * The account server's answer: {"status": 200, "msg": "...", "data": {...}}. Status 200 is
 * success; any other status is an error code (see ErrorMessages). A body that does not parse keeps
 * status -1, so it never counts as success.
 */
public class ResponseBean {

    private static final int STATUS_SUCCESS = 200;

    private int status = -1;
    private String msg;
    private JSONObject data;

    public static ResponseBean format(String res) {
        ResponseBean bean = new ResponseBean();
        try {
            JSONObject json = new JSONObject(res);
            bean.status = json.optInt("status", -1);
            bean.msg = json.optString("msg");
            bean.data = json.optJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public JSONObject getData() {
        return data;
    }
}
