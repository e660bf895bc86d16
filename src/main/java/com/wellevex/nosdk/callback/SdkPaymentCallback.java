/*
 * Defines the Bundle keys that describe a purchase and the two callbacks that report its result;
 * both receive that goods info Bundle, and failure also gets an int error code and a message.
 */
package com.wellevex.nosdk.callback;

import android.os.Bundle;

/**
 * 支付回调
 */
public interface SdkPaymentCallback {
    String KEY_SDK_ORDER_ID = "sdk_order_id";
    String KEY_ACCOUNT_ID = "aid";
    String KEY_GOODS_ID = "goods_id";
    String KEY_PRICE = "price";
    String KEY_PRICE_CURRENCY_CODE = "price_currency_code";
    String KEY_STORE_PRICE = "store_price";
    String KEY_PAY_CHANNEL_PRODUCT_ID = "channel_product_id";
    String KEY_GAME_EXT_INFO = "game_ext_info";
    String KEY_PAY_CHANNEL_GROUP_ID = "channel_group_id";

    void onPaymentSuccess(Bundle goodsInfo);

    void onPaymentFailure(Bundle goodsInfo, int errorCode, String errorMessage);
}
