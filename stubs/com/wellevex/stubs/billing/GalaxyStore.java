/*
 * The store side of the Samsung IAP stand-in (billing is a store service that is not rebuilt here): the items on
 * sale and the purchases the device's account owns. Unpaid is the default: the payment screen is left without
 * paying. Only tests set paid.
 */
package com.wellevex.stubs.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class GalaxyStore {
    /** Whether the buyer pays in the payment screen (false: the screen is left unpaid). */
    public static boolean paid;

    private static final Map<String, JSONObject> items = new LinkedHashMap<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();

    private GalaxyStore() {
    }

    /** A consumable item ("item"). */
    public static void addConsumable(String itemId, String name, double price, String currency) {
        JSONObject o = new JSONObject();
        put(o, "itemId", itemId);
        put(o, "itemName", name);
        put(o, "itemDesc", name);
        put(o, "itemPrice", price);
        put(o, "currencyCode", currency);
        put(o, "itemPriceString", String.format(Locale.US, "%s %.2f", currency, price));
        put(o, "type", "item");
        put(o, "isConsumable", true);
        items.put(itemId, o);
    }

    public static void reset() {
        paid = false;
        items.clear();
        owned.clear();
    }

    /** The item as JSON, or null. */
    public static String item(String itemId) {
        JSONObject o = items.get(itemId);
        return o == null ? null : o.toString();
    }

    /** Whether the account owns an unconsumed purchase of this item. */
    public static boolean unconsumed(String itemId) {
        for (JSONObject p : owned.values()) if (p.optString("itemId").equals(itemId)) return true;
        return false;
    }

    /** The payment screen: null when the buyer leaves without paying, else the purchase as JSON (owned from now). */
    public static String buy(String itemId, String passThroughParam) {
        if (!paid) return null;
        JSONObject p;
        try {
            p = new JSONObject(items.get(itemId).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        put(p, "purchaseId", UUID.randomUUID().toString().replace("-", ""));
        put(p, "paymentId", "P" + System.currentTimeMillis());
        put(p, "passThroughParam", passThroughParam);
        owned.put(p.optString("purchaseId"), p);
        return p.toString();
    }

    /** Consumes a purchase: its JSON, or null when not owned. */
    public static String consume(String purchaseId) {
        JSONObject p = owned.remove(purchaseId);
        return p == null ? null : p.toString();
    }

    public static List<String> owned(String type) {
        List<String> list = new ArrayList<>();
        for (JSONObject p : owned.values()) if (p.optString("type").equals(type)) list.add(p.toString());
        return list;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
