/*
 * Stand-in for Google's User Messaging Platform UserMessagingPlatform: the consent state kept in the app's preferences (com.google.android.ump:user-messaging-platform, not on
 * Maven Central). Nothing is drawn.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * The stand-in has no consent server to locate the user: privacy options are required only where the request's
 * debug settings put the device in the EEA, and not required elsewhere. A form that is shown is dismissed at once.
 */
public final class UserMessagingPlatform {
    private static final String PREFS = "stub_ump_consent";
    private static final String KEY_STATUS = "privacy_options_requirement";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new Info(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        MAIN.post(() -> {
            if (status(prefs) == ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN) {
                listener.onConsentFormDismissed(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                        "Consent information has not been requested."));
                return;
            }
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        MAIN.post(() -> {
            if (status(prefs) != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                listener.onConsentFormDismissed(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                        "Privacy options form is not required."));
            } else {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    private static ConsentInformation.PrivacyOptionsRequirementStatus status(SharedPreferences prefs) {
        return ConsentInformation.PrivacyOptionsRequirementStatus.valueOf(
                prefs.getString(KEY_STATUS, ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN.name()));
    }

    private static final class Info implements ConsentInformation {
        private final SharedPreferences prefs;

        Info(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /**
         * No server is asked and onFailure is never called: the status is stored and success is
         * posted to the main thread, whereas UMP contacts Google's servers and reports network
         * errors through onFailure.
         */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            ConsentDebugSettings debug = params.getConsentDebugSettings();
            boolean eea = debug != null
                    && debug.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            PrivacyOptionsRequirementStatus status = eea ? PrivacyOptionsRequirementStatus.REQUIRED
                    : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            prefs.edit().putString(KEY_STATUS, status.name()).apply();
            MAIN.post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return status(prefs);
        }

        @Override
        public void reset() {
            prefs.edit().clear().apply();
        }
    }
}
