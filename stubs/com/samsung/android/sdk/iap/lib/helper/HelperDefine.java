/*
 * Stand-in for Samsung IAP's HelperDefine (the Samsung IAP library is served by no Maven registry;
 * billing is a store service that is not rebuilt): the operation modes.
 */
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    private HelperDefine() {
    }

    public enum OperationMode {
        OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST
    }
}
