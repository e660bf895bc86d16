/*
 * Stand-in for Google Mobile Ads' AdapterResponseInfo: one mediation adapter's answer to a request (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Unlike the SDK class, this stub keeps no ad source name or ID: it holds only these four values.
 */
public final class AdapterResponseInfo {
    private final String adapterClassName;
    private final long latencyMillis;
    private final Bundle credentials;
    private final AdError adError;

    AdapterResponseInfo(String adapterClassName, long latencyMillis, Bundle credentials, AdError adError) {
        this.adapterClassName = adapterClassName;
        this.latencyMillis = latencyMillis;
        this.credentials = credentials;
        this.adError = adError;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public Bundle getCredentials() {
        return credentials;
    }

    public AdError getAdError() {
        return adError;
    }
}
