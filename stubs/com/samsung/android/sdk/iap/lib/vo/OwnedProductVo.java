/*
 * Stand-in for Samsung IAP's OwnedProductVo (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt): read from the JSON the
 * stand-in store (com.wellevex.stubs.billing.GalaxyStore) answers with.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnedProductVo {
    private final String jsonString;
    private final JSONObject json;

    public OwnedProductVo(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
    }

    public boolean isConsumable() {
        return json.optBoolean("isConsumable");
    }

    public String getItemId() {
        return json.optString("itemId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getPaymentId() {
        return json.optString("paymentId");
    }

    public double getItemPrice() {
        return json.optDouble("itemPrice");
    }

    public String getCurrencyCode() {
        return json.optString("currencyCode");
    }

    public String getPassThroughParam() {
        return json.optString("passThroughParam");
    }

    public String getJsonString() {
        return jsonString;
    }
}
