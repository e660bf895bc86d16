/*
 * Stand-in for Samsung IAP's OnConsumePurchasedItemsListener (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt).
 */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

public interface OnConsumePurchasedItemsListener {
    void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList);
}
