/*
 * Stand-in for Samsung IAP's OnGetProductsDetailsListener (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt).
 */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

public interface OnGetProductsDetailsListener {
    void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList);
}
