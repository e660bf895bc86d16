/*
 * Stand-in for Samsung IAP's OnPaymentListener (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt).
 */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
