/*
 * Stand-in for Play In-App Review's ReviewInfo (com.google.android.play:review, not on Maven Central): the token
 * of one review flow that requestReviewFlow hands out.
 */
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
