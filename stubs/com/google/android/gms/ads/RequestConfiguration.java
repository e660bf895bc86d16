/*
 * Stand-in for Google Mobile Ads' RequestConfiguration: content rating, child and under-age tags, test devices (com.google.android.gms:play-services-ads, not on Maven Central).
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;
    /**
     * The SDK exposes these ratings as public MAX_AD_CONTENT_RATING constants, but this stub keeps
     * them in a private list, so callers must pass the plain strings "G", "PG", "T", "MA" or "".
     */
    private static final List<String> RATINGS = Arrays.asList("", "G", "PG", "T", "MA");

    private final String maxAdContentRating;
    private final int tagForChildDirectedTreatment;
    private final int tagForUnderAgeOfConsent;
    private final List<String> testDeviceIds;

    RequestConfiguration(Builder builder) {
        maxAdContentRating = builder.maxAdContentRating;
        tagForChildDirectedTreatment = builder.tagForChildDirectedTreatment;
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
        testDeviceIds = Collections.unmodifiableList(new ArrayList<>(builder.testDeviceIds));
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public int getTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    public List<String> getTestDeviceIds() {
        return testDeviceIds;
    }

    public Builder toBuilder() {
        return new Builder().setMaxAdContentRating(maxAdContentRating)
                .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
                .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                .setTestDeviceIds(testDeviceIds);
    }

    public static class Builder {
        private String maxAdContentRating = "";
        private int tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private int tagForUnderAgeOfConsent = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;
        private List<String> testDeviceIds = new ArrayList<>();

        /** G, PG, T, MA or "" (unspecified); other values are ignored. */
        public Builder setMaxAdContentRating(String maxAdContentRating) {
            String rating = maxAdContentRating == null ? "" : maxAdContentRating;
            if (RATINGS.contains(rating)) {
                this.maxAdContentRating = rating;
            }
            return this;
        }

        public Builder setTagForChildDirectedTreatment(int tag) {
            if (tag >= TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED && tag <= TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE) {
                tagForChildDirectedTreatment = tag;
            }
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            if (tag >= TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED && tag <= TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE) {
                tagForUnderAgeOfConsent = tag;
            }
            return this;
        }

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            this.testDeviceIds = testDeviceIds == null ? new ArrayList<>() : new ArrayList<>(testDeviceIds);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(this);
        }
    }
}
