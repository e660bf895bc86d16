/*
 * Stand-in for Google Mobile Ads' LoadAdError: an AdError with the response that failed (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** No ad was available for the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain, cause);
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public String toString() {
        return "{ Code: " + getCode() + ", Message: " + getMessage() + ", Domain: " + getDomain() + ", Response Info: "
                + responseInfo + " }";
    }
}
