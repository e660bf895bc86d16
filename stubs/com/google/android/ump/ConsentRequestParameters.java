/*
 * Stand-in for Google's User Messaging Platform ConsentRequestParameters (com.google.android.ump:user-messaging-platform, not on
 * Maven Central). Nothing is drawn.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    private final ConsentDebugSettings consentDebugSettings;
    /**
     * Stored but never read here, so it changes nothing, unlike UMP, which sends it with the
     * consent request.
     */
    private final boolean tagForUnderAgeOfConsent;

    ConsentRequestParameters(Builder builder) {
        consentDebugSettings = builder.consentDebugSettings;
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    ConsentDebugSettings getConsentDebugSettings() {
        return consentDebugSettings;
    }

    public static class Builder {
        private ConsentDebugSettings consentDebugSettings;
        private boolean tagForUnderAgeOfConsent;

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            consentDebugSettings = settings;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
