/*
 * Starts the Google Play in-app review in two asynchronous steps. First it requests a ReviewInfo,
 * then it launches the review flow on the same manager and activity. Each step only logs its
 * outcome, and nothing is reported back to the caller.
 */
package com.wellevex.nosdk.utils

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.wellevex.common.utils.LogUtils

class ReviewHelper {
    companion object {
        fun requestReview(activity: Activity) {
            val manager = ReviewManagerFactory.create(activity)
            manager.requestReviewFlow().addOnCompleteListener { task: Task<ReviewInfo> ->
                onReviewInfoReceived(
                    manager,
                    activity,
                    task
                )
            }
        }

        private fun onReviewInfoReceived(
            manager: ReviewManager,
            activity: Activity,
            task: Task<ReviewInfo>
        ) {
            // task.result may only be read after this check, because it throws for a failed task.
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                LogUtils.e("We got the reviewInfo object")
                val reviewInfo = task.result

                val flow = manager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    onReviewFlowComplete(
                        flow
                    )
                }
            } else {
                LogUtils.e("Got the reviewInfo failed.")
            }
        }

        private fun onReviewFlowComplete(task: Task<Void>) {
            // On success, task.exception is null, so the message part logs as "null".
            LogUtils.e("Review flow is complete, successful = " + task.isSuccessful + ", msg = " + task.exception?.message)
        }
    }
}
