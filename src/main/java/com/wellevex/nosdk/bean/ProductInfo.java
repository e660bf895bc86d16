package com.wellevex.nosdk.bean;

import com.wellevex.nosdk.channel.pay.contact.ProductItem;

import org.json.JSONObject;

/**
 * One goods item of the game's product list: the server's goods id and store product id, filled with the
 * store's price.
 */
public class ProductInfo {
    private int goodsID;
    private String productID = "";
    private String currencyCode = "";
    private long priceMicros;
    private String discountInfo = "";

    public int getGoodsID() {
        return goodsID;
    }

    public String getProductID() {
        return productID;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }

    public String getDiscountInfo() {
        return discountInfo;
    }

    public void setDiscountInfo(String discountInfo) {
        this.discountInfo = discountInfo;
    }

    /**
     * The store's price of this product (the channels put the currency and the price in micros).
     */
    public void readInfo(ProductItem item) {
        currencyCode = item.getCurrency();
        priceMicros = item.getPrice();
    }

    /**
     * One entry of the server's product list; null for none.
     */
    public static ProductInfo format(JSONObject json) {
        if (json == null) {
            return null;
        }
        ProductInfo info = new ProductInfo();
        info.goodsID = json.optInt("goodsID");
        info.productID = json.optString("productID");
        info.discountInfo = json.optString("discountInfo");
        return info;
    }
}
