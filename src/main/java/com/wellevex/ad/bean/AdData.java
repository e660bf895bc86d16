/*
 * Holds the identifiers and response details for one ad, and is the object handed to the listener
 * callbacks. Constructors chain from the single-id form. Every instance therefore starts with
 * realPlacementId equal to adUnitId, an empty adapter response info string and valueMicros of -1.
 * The longer constructors then set the adapter class name and response info, and finally either
 * the reissue flag or the response id. Every field stays mutable through its setter.
 */
package com.wellevex.ad.bean;

public class AdData {

    private String adUnitId;
    private String mediationAdapterClassName;
    private boolean sdkReissueEvent;

    private String responseId;

    private String currentAdapterResponseInfo;
    private String realPlacementId;
    private long valueMicros;

    public AdData(String adUnitId) {
        currentAdapterResponseInfo = "";
        realPlacementId = "";
        // Starts at -1 rather than 0, and keeps that value until setValueMicros assigns one.
        valueMicros = -1;
        this.adUnitId = adUnitId;
        // Replaces the empty string assigned just above, so the placement id defaults to the ad
        // unit id until setRealPlacementId changes it.
        realPlacementId = adUnitId;
    }

    public AdData(String adUnitId, String mediationAdapterClassName) {
        this(adUnitId);
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public AdData(String adUnitId, String mediationAdapterClassName, String currentAdapterResponseInfo) {
        this(adUnitId, mediationAdapterClassName);
        this.currentAdapterResponseInfo = currentAdapterResponseInfo;
    }

    /**
     * The Boolean argument is unboxed on assignment, so passing null throws NullPointerException.
     * This overload and the next differ only in the type of the fourth parameter, so a bare null
     * fourth argument is ambiguous and will not compile without a cast.
     */
    public AdData(String adUnitId, String mediationAdapterClassName, String currentAdapterResponseInfo, Boolean sdkReissueEvent) {
        this(adUnitId, mediationAdapterClassName, currentAdapterResponseInfo);
        this.sdkReissueEvent = sdkReissueEvent;
    }

    /**
     * Leaves sdkReissueEvent at its default of false and records the response id instead.
     */
    public AdData(String adUnitId, String mediationAdapterClassName, String currentAdapterResponseInfo, String responseId) {
       this(adUnitId, mediationAdapterClassName, currentAdapterResponseInfo);
       this.responseId = responseId;
    }


    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public void setMediationAdapterClassName(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public boolean isSdkReissueEvent() {
        return sdkReissueEvent;
    }

    public void setSdkReissueEvent(boolean sdkReissueEvent) {
        this.sdkReissueEvent = sdkReissueEvent;
    }

    public String getCurrentAdapterResponseInfo() {
        return currentAdapterResponseInfo;
    }

    public void setCurrentAdapterResponseInfo(String currentAdapterResponseInfo) {
        this.currentAdapterResponseInfo = currentAdapterResponseInfo;
    }

    public String getRealPlacementId() {
        return realPlacementId;
    }

    public void setRealPlacementId(String realPlacementId) {
        this.realPlacementId = realPlacementId;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public void setValueMicros(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    @Override
    public String toString() {
        return "AdData{" +
                "adUnitId='" + adUnitId + '\'' +
                ", mediationAdapterClassName='" + mediationAdapterClassName + '\'' +
                ", currentAdapterResponseInfo='" + currentAdapterResponseInfo + '\'' +
                ", sdkReissueEvent=" + sdkReissueEvent +
                ", realPlacementId='" + realPlacementId + '\'' +
                ", valueMicros=" + valueMicros +
                '}';
    }
}
