/*
 * Stand-in for Samsung IAP's ProductVo (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt): read from the JSON the
 * stand-in store (com.wellevex.stubs.billing.GalaxyStore) answers with.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductVo {
    private final String jsonString;
    private final JSONObject json;

    public ProductVo(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
    }

    public String getItemId() {
        return json.optString("itemId");
    }

    public String getItemName() {
        return json.optString("itemName");
    }

    public String getItemDesc() {
        return json.optString("itemDesc");
    }

    public String getCurrencyCode() {
        return json.optString("currencyCode");
    }

    public double getItemPrice() {
        return json.optDouble("itemPrice");
    }

    public String getItemPriceString() {
        return json.optString("itemPriceString");
    }

    public String getJsonString() {
        return jsonString;
    }
}
