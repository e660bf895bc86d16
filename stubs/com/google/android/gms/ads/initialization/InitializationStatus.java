/*
 * Stand-in for Google Mobile Ads' InitializationStatus: each adapter's state after initialize (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
