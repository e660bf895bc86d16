/*
 * Stand-in for Mintegral's MBridgeSDK (an Android ad SDK, not on Maven Central): the consent and do-not-track statuses
 * it is given.
 */
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {
    /** 1 consent given, 0 refused, -1 not set. */
    private int consentStatus = -1;
    private boolean doNotTrack;

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }

    public void setDoNotTrackStatus(boolean doNotTrack) {
        this.doNotTrack = doNotTrack;
    }
}
