/*
 * Runs on its own thread: fetches and logs a bidder token with the given context, then runs the
 * callback on that same thread.
 */
package com.wellevex.ad.sdk.impl.admob

import android.content.Context

import com.facebook.ads.BidderTokenProvider
import com.wellevex.ad.utils.LogUtils

class FbBidderTokenThread(private val ctx: Context, private val runnable: Runnable) : Thread() {
    override fun run() {
        super.run()
        LogUtils.d("getFbBidderToken =" + BidderTokenProvider.getBidderToken(ctx))
        runnable.run()
    }
}
