/*
 * Stand-in for Samsung IAP's IapHelper (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt). It talks to
 * the stand-in store (com.wellevex.stubs.billing.GalaxyStore), one operation at a time (a call made while another
 * runs returns false), and answers on the main thread. A payment the buyer leaves unpaid (the store's default)
 * ends as IAP_PAYMENT_IS_CANCELED, in either operation mode.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.wellevex.stubs.billing.GalaxyStore;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Serves each billing call from GalaxyStore through run, which allows one pending operation at a
 * time. busy is set when the work is posted to the main looper and cleared just before it runs, so
 * a second call made in between returns false and is dropped. Listeners are called on the main
 * thread.
 */
public class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    /** The item is unknown, or a consumable bought before is not consumed yet (message holds 9010). */
    public static final int IAP_ERROR_PRODUCT = -1002;

    private static IapHelper instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    private boolean busy;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) instance = new IapHelper();
        return instance;
    }

    public HelperDefine.OperationMode getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    /**
     * showSuccessDialog is ignored in this stub, so no dialog is shown, unlike Samsung IAP, which
     * shows a success dialog after a payment when it is true.
     */
    public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                                OnPaymentListener listener) {
        return run(() -> {
            if (GalaxyStore.item(itemId) == null) {
                listener.onPayment(new ErrorVo(IAP_ERROR_PRODUCT, "Item " + itemId + " not found", ""), null);
            } else if (GalaxyStore.unconsumed(itemId)) {
                listener.onPayment(new ErrorVo(IAP_ERROR_PRODUCT, "9010: item not consumed yet", ""), null);
            } else {
                String json = GalaxyStore.buy(itemId, passThroughParam);
                if (json == null) {
                    listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED, "Payment canceled", ""), null);
                } else {
                    listener.onPayment(new ErrorVo(IAP_ERROR_NONE, "", ""), vo(() -> new PurchaseVo(json)));
                }
            }
        });
    }

    public boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        return run(() -> {
            ArrayList<ConsumeVo> list = new ArrayList<>();
            for (String id : purchaseIds.split(",")) {
                String json = GalaxyStore.consume(id.trim());
                if (json != null) list.add(vo(() -> new ConsumeVo(json)));
            }
            listener.onConsumePurchasedItems(new ErrorVo(IAP_ERROR_NONE, "", ""), list);
        });
    }

    public boolean getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        return run(() -> {
            ArrayList<ProductVo> list = new ArrayList<>();
            for (String id : itemIds.split(",")) {
                String json = GalaxyStore.item(id.trim());
                if (json != null) list.add(vo(() -> new ProductVo(json)));
            }
            listener.onGetProducts(new ErrorVo(IAP_ERROR_NONE, "", ""), list);
        });
    }

    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        return run(() -> {
            ArrayList<OwnedProductVo> list = new ArrayList<>();
            for (String json : GalaxyStore.owned(productType)) list.add(vo(() -> new OwnedProductVo(json)));
            listener.onGetOwnedProducts(new ErrorVo(IAP_ERROR_NONE, "", ""), list);
        });
    }

    private boolean run(Runnable operation) {
        if (busy) return false;
        busy = true;
        main.post(() -> {
            busy = false;
            operation.run();
        });
        return true;
    }

    private interface Json<T> {
        T make() throws JSONException;
    }

    private static <T> T vo(Json<T> j) {
        try {
            return j.make();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
