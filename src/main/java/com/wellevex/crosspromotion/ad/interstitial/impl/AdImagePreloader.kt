/*
 * Downloads every image an interstitial ad needs before the ad is reported as loaded. preload
 * starts Glide download-only requests for the four button and frame images. Unless the display
 * type is 2, it also starts one for the display source. It then waits for all of them on the IO
 * dispatcher through DisplaySourceCacheCoroutine.cache. The outcome goes back into the owning
 * InterstitialAdLoader: isLoading is cleared, and on success adSourceData is set before the
 * forwarding listener hears onAdLoaded; a false result or any thrown error reaches the listener as
 * onAdFailedToLoad with code 7.
 */
package com.wellevex.crosspromotion.ad.interstitial.impl

import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.crosspromotion.bean.InterstitialAdSourceData
import com.wellevex.crosspromotion.config.SdkConfig
import com.wellevex.crosspromotion.utils.DownloadCacheManager
import com.wellevex.crosspromotion.utils.FileDownloadCallback
import com.wellevex.network.DownloadUtils
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdImagePreloader(
    private val adSourceData: InterstitialAdSourceData,
    private val loader: InterstitialAdLoader
) {

    /**
     * Returns at once, with no listener call and isLoading left as it was, when SdkConfig.context
     * is null.
     */
    suspend fun preload() {
        val ctx = SdkConfig.context ?: return
        try {
            // submit only starts a request and returns its FutureTarget, so all downloads run side
            // by side before any is awaited.
            val disCloseBtnTarget = Glide.with(ctx)
                .downloadOnly()
                .load(adSourceData.adCloseButtonImgUrl)
                .submit()
            val downloadBtnTarget = Glide.with(ctx)
                .downloadOnly()
                .load(adSourceData.adDownloadButtonImgUrl)
                .submit()
            val moreBtnTarget = Glide.with(ctx)
                .downloadOnly()
                .load(adSourceData.adMoreGamesButtonImgUrl)
                .submit()
            val boxFrameTarget = Glide.with(ctx)
                .downloadOnly()
                .load(adSourceData.adBoxFrameImgUrl)
                .submit()
            // Display type 2 gets no Glide request for its display source, so cache receives null
            // here.
            val displaySourceTarget = when (adSourceData.displayType) {
                2 -> null
                else ->
                    Glide.with(ctx).downloadOnly().load(adSourceData.displaySource).submit()
            }
            // FutureTarget.get blocks until its download ends, so the waiting runs on IO rather
            // than on the calling dispatcher.
            val result = withContext(Dispatchers.IO) {
                DisplaySourceCacheCoroutine(disCloseBtnTarget,
                    downloadBtnTarget,
                    moreBtnTarget,
                    boxFrameTarget,
                    adSourceData,
                    displaySourceTarget).cache()
            }
            // Cleared before the listener runs, so a listener that calls loadAd from its callback
            // is not refused as still loading.
            loader.isLoading = false
            if (result) {
                loader.adSourceData = adSourceData
                loader.forwardingListener.onAdLoaded(adSourceData)
            } else {
                loader.forwardingListener.onAdFailedToLoad(adSourceData.adType,
                    7,
                    "loading ad source failure.")
            }
        } catch (e: Throwable) {
            // A failed FutureTarget.get throws, so a download error ends here with the same code 7
            // failure as a false result.
            loader.isLoading = false
            loader.forwardingListener.onAdFailedToLoad(adSourceData.adType,
                7,
                "loading ad source failure.")
        }
    }

    private class DisplaySourceCacheCoroutine(
        private val closeTarget: FutureTarget<File>,
        private val downloadTarget: FutureTarget<File>,
        private val moreGamesTarget: FutureTarget<File>,
        private val boxFrameTarget: FutureTarget<File>,
        private val adSourceData: InterstitialAdSourceData,
        private val displaySourceTarget: FutureTarget<File>?
    ) {

        suspend fun cache(): Boolean {

            closeTarget.get() ?: return false
            downloadTarget.get() ?: return false
            moreGamesTarget.get() ?: return false
            boxFrameTarget.get() ?: return false
            // Types 1 and 3 wait for the Glide display-source download, type 5 uses its own disk
            // cache, type 2 needs nothing more, and any other type passes on the four images
            // alone.
            when (adSourceData.displayType) {
                1,
                3 -> displaySourceTarget?.get() ?: return false
                5 -> {
                    // Display source is cached on disk under the MD5 of its URL
                    val url = adSourceData.displaySource
                    // A null or blank URL gives a null result and so a failed cache; if the cached
                    // file exists, only its modification time is set to now and its path is used,
                    // with no download.
                    val result = url?.takeIf { !it.isBlank() }?.let { u ->
                        val fileMD5Name = SecurityUtils.MD5(u)
                        with(File(DownloadCacheManager.cachePath, fileMD5Name)) {
                            if (exists()) {
                                this.setLastModified(System.currentTimeMillis())
                                path
                            } else {
                                // Suspends until FileDownloadCallback resumes the continuation;
                                // the download is written under the MD5 name plus a _temp suffix.
                                suspendCoroutine { cor ->
                                    DownloadUtils.downloadFile(u,
                                        DownloadCacheManager.cachePath,
                                        "${fileMD5Name}_temp",
                                        FileDownloadCallback(u, cor, fileMD5Name, this),
                                        false)
                                }
                            }
                        }
                    }
                    result ?: return false
                }
                2 -> Unit
            }
            return true
        }

    }
}
