/*
 * The store side of the Amazon Appstore IAP stand-in (billing is a store service that is not rebuilt here): the
 * signed-in user, the items on sale, and the receipts not yet fulfilled. Unpaid is the default: the purchase
 * screen is left without paying. Only tests set paid.
 */
package com.wellevex.stubs.billing;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AmazonAppstore {
    /** Whether the buyer pays in the purchase screen (false: the screen is left unpaid). */
    public static boolean paid;
    /** The Amazon user signed in on the device (null: none) and the marketplace. */
    public static String userId = "amzn1.account.standin";
    public static String marketplace = "US";

    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final Map<String, Receipt> unfulfilled = new LinkedHashMap<>();

    private AmazonAppstore() {
    }

    /** A consumable item; price as the store shows it, e.g. "$0.99". */
    public static void addConsumable(String sku, String title, String price) {
        products.put(sku, new Product(sku, ProductType.CONSUMABLE, title, title, price));
    }

    public static void reset() {
        paid = false;
        userId = "amzn1.account.standin";
        marketplace = "US";
        products.clear();
        unfulfilled.clear();
    }

    public static Product product(String sku) {
        return products.get(sku);
    }

    /** The purchase screen: null when the buyer leaves without paying, else the receipt (unfulfilled until told). */
    public static Receipt buy(String sku) {
        if (!paid) return null;
        Receipt r = new Receipt(UUID.randomUUID().toString(), sku, products.get(sku).getProductType(), new Date());
        unfulfilled.put(r.getReceiptId(), r);
        return r;
    }

    public static List<Receipt> unfulfilled() {
        return new ArrayList<>(unfulfilled.values());
    }

    public static void fulfill(String receiptId) {
        unfulfilled.remove(receiptId);
    }
}
