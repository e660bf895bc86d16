/*
 * The store side of the Google Play Billing stand-in (billing is a store service that is not rebuilt here): the
 * products on sale, the purchases this device's account owns, and whether the buyer pays. Unpaid is the default:
 * the purchase screen is left without paying. Only tests set paid.
 */
package com.wellevex.stubs.billing;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    /** Whether the buyer pays in the purchase screen (false: the screen is left unpaid). */
    public static boolean paid;

    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static int orders;

    private PlayStore() {
    }

    /** A one-time product ("inapp"). */
    public static void addInApp(String productId, String title, long priceMicros, String currency) {
        JSONObject p = product(productId, "inapp", title);
        put(p, "oneTimePurchaseOfferDetails", phase(priceMicros, currency));
        products.put(productId, p);
    }

    /** A subscription ("subs") with one base plan, billed each period (ISO 8601, e.g. P1M). */
    public static void addSubscription(String productId, String title, String basePlanId, long priceMicros,
                                       String currency, String billingPeriod) {
        JSONObject p = product(productId, "subs", title);
        JSONObject offer = new JSONObject();
        JSONObject phase = phase(priceMicros, currency);
        put(phase, "billingPeriod", billingPeriod);
        put(phase, "recurrenceMode", 1);
        put(offer, "basePlanId", basePlanId);
        put(offer, "offerToken", productId + ":" + basePlanId);
        put(offer, "pricingPhases", new JSONArray().put(phase));
        put(p, "subscriptionOfferDetails", new JSONArray().put(offer));
        put(p, "subscriptionPeriod", billingPeriod);
        products.put(productId, p);
    }

    public static void reset() {
        paid = false;
        products.clear();
        owned.clear();
    }

    /** The product in the format of ProductDetails, or null when none of that id and type is on sale. */
    public static JSONObject product(String productId, String type) {
        JSONObject p = products.get(productId);
        return p != null && p.optString("type").equals(type) ? p : null;
    }

    /** The product in the format of SkuDetails, or null. */
    public static String sku(String productId, String type) {
        JSONObject p = product(productId, type);
        if (p == null) return null;
        JSONObject price = "inapp".equals(type) ? p.optJSONObject("oneTimePurchaseOfferDetails")
                : p.optJSONArray("subscriptionOfferDetails").optJSONObject(0).optJSONArray("pricingPhases").optJSONObject(0);
        JSONObject s = new JSONObject();
        put(s, "productId", productId);
        put(s, "type", type);
        put(s, "title", p.optString("title"));
        put(s, "description", p.optString("description"));
        put(s, "price", price.optString("formattedPrice"));
        put(s, "price_amount_micros", price.optLong("priceAmountMicros"));
        put(s, "price_currency_code", price.optString("priceCurrencyCode"));
        if (p.has("subscriptionPeriod")) put(s, "subscriptionPeriod", p.optString("subscriptionPeriod"));
        return s.toString();
    }

    /**
     * The purchase screen: null when the buyer leaves without paying; else the new purchase's JSON, owned from now
     * on. A subscription change ends the replaced one.
     */
    public static String buy(String packageName, String productId, String type, String accountId, String profileId,
                             String replacedToken) {
        if (!paid) return null;
        if (replacedToken != null) owned.remove(replacedToken);
        JSONObject p = new JSONObject();
        put(p, "orderId", String.format(Locale.US, "GPA.%04d-%04d", ++orders, System.nanoTime() % 10000));
        put(p, "packageName", packageName);
        put(p, "productIds", new JSONArray().put(productId));
        put(p, "productType", type);
        put(p, "purchaseTime", System.currentTimeMillis());
        put(p, "purchaseState", 0);
        put(p, "purchaseToken", UUID.randomUUID().toString());
        if (accountId != null) put(p, "obfuscatedAccountId", accountId);
        if (profileId != null) put(p, "obfuscatedProfileId", profileId);
        put(p, "acknowledged", false);
        owned.put(p.optString("purchaseToken"), p);
        return p.toString();
    }

    public static boolean isOwned(String token) {
        return owned.containsKey(token);
    }

    /** The owned purchases of a type, as JSON. */
    public static List<String> purchases(String type) {
        List<String> list = new ArrayList<>();
        for (JSONObject p : owned.values()) if (p.optString("productType").equals(type)) list.add(p.toString());
        return list;
    }

    /** Consumes a one-time purchase: false when it is not owned. */
    public static boolean consume(String token) {
        JSONObject p = owned.get(token);
        if (p == null || !"inapp".equals(p.optString("productType"))) return false;
        owned.remove(token);
        return true;
    }

    public static boolean acknowledge(String token) {
        JSONObject p = owned.get(token);
        if (p == null) return false;
        put(p, "acknowledged", true);
        return true;
    }

    /** The store's signature over a purchase's JSON (SHA-256, Base64). */
    public static String sign(String json) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
            return Base64.encodeToString(d, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject product(String id, String type, String title) {
        JSONObject p = new JSONObject();
        put(p, "productId", id);
        put(p, "type", type);
        put(p, "title", title);
        put(p, "description", title);
        return p;
    }

    private static JSONObject phase(long micros, String currency) {
        JSONObject o = new JSONObject();
        put(o, "priceAmountMicros", micros);
        put(o, "priceCurrencyCode", currency);
        put(o, "formattedPrice", String.format(Locale.US, "%s %.2f", currency, micros / 1e6));
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
