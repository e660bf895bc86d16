/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing is not served by Maven
 * Central; billing is a store service that is not rebuilt). It talks to the stand-in store
 * (com.wellevex.stubs.billing.PlayStore) and answers on the main thread, as the real client does. A purchase that
 * the buyer leaves unpaid (the store's default) ends as USER_CANCELED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.wellevex.stubs.billing.PlayStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public int getConnectionState() {
        return state;
    }

    /**
     * Always connects with OK on the next main-loop turn in this stub; the real client can fail
     * setup, e.g. with BILLING_UNAVAILABLE.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        state = ConnectionState.CONNECTING;
        main.post(() -> {
            state = ConnectionState.CONNECTED;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Any feature is OK once connected in this stub, while the real client answers
     * FEATURE_NOT_SUPPORTED for features the device lacks.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(state == ConnectionState.CONNECTED ? BillingResponseCode.OK
                : BillingResponseCode.SERVICE_DISCONNECTED, feature);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (state != ConnectionState.CONNECTED) return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        String id;
        String type;
        if (!params.productDetailsParamsList.isEmpty()) {
            ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
            id = details.getProductId();
            type = details.getProductType();
        } else if (params.skuDetails != null) {
            id = params.skuDetails.getSku();
            type = params.skuDetails.getType();
        } else {
            return result(BillingResponseCode.DEVELOPER_ERROR, "no product");
        }
        if (PlayStore.product(id, type) == null) return result(BillingResponseCode.ITEM_UNAVAILABLE, id);
        String replaced = params.subscriptionUpdateParams == null ? null : params.subscriptionUpdateParams.oldPurchaseToken;
        if (replaced != null && !PlayStore.isOwned(replaced)) return result(BillingResponseCode.ITEM_NOT_OWNED, replaced);
        main.post(() -> {
            String json = PlayStore.buy(activity.getPackageName(), id, type, params.obfuscatedAccountId,
                    params.obfuscatedProfileId, replaced);
            if (json == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), new ArrayList<>(Collections.singletonList(purchase(json))));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /**
     * The query, consume and acknowledge calls here answer even before startConnection; the real
     * client answers SERVICE_DISCONNECTED when not connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            if (PlayStore.product(p.productId, p.productType) != null) {
                list.add(new ProductDetails(PlayStore.product(p.productId, p.productType)));
            }
        }
        answer(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String id : params.skus) {
                String json = PlayStore.sku(id, params.type);
                if (json != null) list.add(new SkuDetails(json));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        for (String json : PlayStore.purchases(params.productType)) list.add(purchase(json));
        answer(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean ok = PlayStore.consume(params.purchaseToken);
        answer(() -> l.onConsumeResponse(result(ok ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""),
                params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        boolean ok = PlayStore.acknowledge(params.purchaseToken);
        answer(() -> l.onAcknowledgePurchaseResponse(result(ok ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "")));
    }

    /** Answers on the main thread, as the real client does. */
    private void answer(Runnable r) {
        main.post(r);
    }

    private static Purchase purchase(String json) {
        try {
            return new Purchase(json, PlayStore.sign(json));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String msg) {
        return new BillingResult(code, msg);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks in this stub; the real build throws when no listener is set or
         * enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Fewer codes than the real class, which also has FEATURE_NOT_SUPPORTED (-2),
     * SERVICE_UNAVAILABLE (2) and ERROR (6).
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;

        private ConnectionState() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        public static final String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        public static final String IN_APP_MESSAGING = "inAppMessaging";
        public static final String PRODUCT_DETAILS = "productDetails";

        private FeatureType() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
