/*
 * Stand-in for Google Mobile Ads' ResponseInfo: which adapter served a request, and each adapter's response (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class ResponseInfo {
    /** The stand-in serves every request through the AdMob network itself. */
    static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";

    private final String responseId = UUID.randomUUID().toString();
    private final String mediationAdapterClassName;
    private final List<AdapterResponseInfo> adapterResponses;

    ResponseInfo(String mediationAdapterClassName, List<AdapterResponseInfo> adapterResponses) {
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.adapterResponses = adapterResponses;
    }

    /** The response to one request for the unit: served by AdMob, or failed with the given error. */
    static ResponseInfo forRequest(String adUnitId, long latencyMillis, AdError error) {
        Bundle credentials = new Bundle();
        credentials.putString("pubid", adUnitId);
        AdapterResponseInfo response = new AdapterResponseInfo(ADMOB_ADAPTER, latencyMillis, credentials, error);
        return new ResponseInfo(error == null ? ADMOB_ADAPTER : null, Collections.singletonList(response));
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }

    @Override
    public String toString() {
        return "{ Response ID: " + responseId + ", Mediation Adapter Class Name: " + mediationAdapterClassName + " }";
    }
}
