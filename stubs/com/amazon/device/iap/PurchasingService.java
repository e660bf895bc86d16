/*
 * Stand-in for the Amazon Appstore IAP PurchasingService (com.amazon.device:amazon-appstore-sdk is not served by
 * Maven Central; billing is a store service that is not rebuilt). Each request answers the registered listener on
 * the main thread from the stand-in store (com.wellevex.stubs.billing.AmazonAppstore). A purchase the buyer leaves
 * unpaid (the store's default) is FAILED.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.wellevex.stubs.billing.AmazonAppstore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Empty in this stub, so no purchase ever answers PENDING; in the real SDK this call lets
     * purchases end as pending.
     */
    public static void enablePendingPurchases() {
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        UserData user = user();
        main.post(() -> listener.onUserDataResponse(new UserDataResponse(id,
                user == null ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, user)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            Product p = AmazonAppstore.product(sku);
            if (p != null) found.put(sku, p);
        }
        main.post(() -> listener.onProductDataResponse(
                new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        UserData user = user();
        main.post(() -> {
            PurchaseResponse.RequestStatus status;
            Receipt receipt = null;
            if (AmazonAppstore.product(sku) == null) {
                status = PurchaseResponse.RequestStatus.INVALID_SKU;
            } else {
                receipt = AmazonAppstore.buy(sku);
                status = receipt == null ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL;
            }
            listener.onPurchaseResponse(new PurchaseResponse(id, status, receipt, user));
        });
        return id;
    }

    /**
     * reset is ignored in this stub, which answers with the store's unfulfilled receipts every
     * time. The real service gives the whole history on true and only what changed since the last
     * call on false.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        UserData user = user();
        main.post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, AmazonAppstore.unfulfilled())));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) AmazonAppstore.fulfill(receiptId);
    }

    private static UserData user() {
        return AmazonAppstore.userId == null ? null : new UserData(AmazonAppstore.userId, AmazonAppstore.marketplace);
    }
}
