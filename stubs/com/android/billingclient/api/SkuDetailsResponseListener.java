/*
 * Stand-in for Google Play Billing's SkuDetailsResponseListener (com.android.billingclient:billing is not served by
 * Maven Central).
 */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
