/*
 * Stand-in for Samsung IAP's ConsumeVo (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt): read from the JSON the
 * stand-in store (com.wellevex.stubs.billing.GalaxyStore) answers with.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeVo {
    private final String jsonString;
    private final JSONObject json;

    public ConsumeVo(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getJsonString() {
        return jsonString;
    }
}
