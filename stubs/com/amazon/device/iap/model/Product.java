/*
 * Stand-in for the Amazon Appstore IAP Product (com.amazon.device:amazon-appstore-sdk is not served by Maven
 * Central; billing is a store service that is not rebuilt): an item on sale, its price as the store shows it.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String title;
    private final String description;
    private final String price;

    public Product(String sku, ProductType productType, String title, String description, String price) {
        this.sku = sku;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("sku", sku).put("productType", productType).put("title", title)
                .put("description", description).put("price", price);
    }

    @Override
    public String toString() {
        return "Product{sku=" + sku + ", price=" + price + "}";
    }
}
