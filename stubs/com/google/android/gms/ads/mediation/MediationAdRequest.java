/*
 * Stand-in for Google Mobile Ads' MediationAdRequest: the request handed to a custom event (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
