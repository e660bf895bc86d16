/*
 * Stand-in for the Amazon Appstore IAP RequestId (com.amazon.device:amazon-appstore-sdk is not served by Maven
 * Central; billing is a store service that is not rebuilt): a unique id per request.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
