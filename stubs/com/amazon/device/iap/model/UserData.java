/*
 * Stand-in for the Amazon Appstore IAP UserData (com.amazon.device:amazon-appstore-sdk is not served by Maven
 * Central; billing is a store service that is not rebuilt): the signed-in Amazon user and marketplace.
 */
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    @Override
    public String toString() {
        return "UserData{userId=" + userId + ", marketplace=" + marketplace + "}";
    }
}
