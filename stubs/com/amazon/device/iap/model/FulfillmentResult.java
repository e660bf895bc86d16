/*
 * Stand-in for the Amazon Appstore IAP FulfillmentResult (com.amazon.device:amazon-appstore-sdk is not served by
 * Maven Central; billing is a store service that is not rebuilt).
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
