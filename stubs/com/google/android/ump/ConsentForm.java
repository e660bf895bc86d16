/*
 * Stand-in for Google's User Messaging Platform ConsentForm (com.google.android.ump:user-messaging-platform, not on
 * Maven Central). Nothing is drawn.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form was shown and dismissed, or not needed. */
        void onConsentFormDismissed(FormError formError);
    }
}
