/*
 * Stand-in for Google sign-in's GoogleSignInStatusCodes (play-services-auth; sign-in is a service that is not
 * rebuilt): the sign-in codes on top of Play services' common codes (play-services-basement, the real package).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes extends CommonStatusCodes {
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }

    public static String getStatusCodeString(int code) {
        switch (code) {
            case SIGN_IN_FAILED:
                return "A non-recoverable sign in failure occurred";
            case SIGN_IN_CANCELLED:
                return "Sign in action cancelled";
            default:
                return CommonStatusCodes.getStatusCodeString(code);
        }
    }
}
