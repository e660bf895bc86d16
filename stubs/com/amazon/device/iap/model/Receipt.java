/*
 * Stand-in for the Amazon Appstore IAP Receipt (com.amazon.device:amazon-appstore-sdk is not served by Maven
 * Central; billing is a store service that is not rebuilt): one purchase of an item.
 */
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    @Override
    public String toString() {
        return "Receipt{receiptId=" + receiptId + ", sku=" + sku + "}";
    }
}
