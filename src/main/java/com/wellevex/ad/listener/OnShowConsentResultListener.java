/*
 * Callback that delivers the consent outcome: whether consent must be shown, a gdpr integer and a
 * consent list string.
 */
package com.wellevex.ad.listener;

public interface OnShowConsentResultListener {

    void onCompleted(Boolean needShowConsent, int gdpr, String consentList);
}
