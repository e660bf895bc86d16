/*
 * Stand-in for Samsung IAP's ErrorVo (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt): a result code (IAP_ERROR_NONE when
 * the call went through) and its message.
 */
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;
    private final String extraString;

    public ErrorVo(int errorCode, String errorString, String extraString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
        this.extraString = extraString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getExtraString() {
        return extraString;
    }
}
