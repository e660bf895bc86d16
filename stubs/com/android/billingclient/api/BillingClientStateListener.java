/*
 * Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient:billing is not served by
 * Maven Central).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
