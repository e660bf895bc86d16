/*
 * Singleton entry point that builds one ImageLoader from the application context on the first
 * checkInit and forwards bitmap and file-path requests to it. Until checkInit has run, loadImage
 * and downloadImage return null and release returns null. show tags the view with its url and
 * loads on the main dispatcher. It applies the result only if the tag still matches, so checkInit
 * must come before any show.
 */
package com.wellevex.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

import com.wellevex.imageloader.core.ImageLoader
import com.wellevex.imageloader.options.ImageCacheOptions
import com.wellevex.imageloader.options.ImageViewShowOptions
import com.wellevex.imageloader.util.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ImageLoaderManager {

    private var loader: ImageLoader? = null

    /**
     * Uses the default cache options built by the options builder.
     */
    fun checkInit(context: Context) {
        checkInit(context, ImageCacheOptions.Builder().build())
    }

    fun checkInit(context: Context, cacheOptions: ImageCacheOptions) {
        LogUtil.init(context)
        // Only the first call creates the loader, so cache options passed on later calls are
        // ignored, while LogUtil.init still runs every time.
        if (loader == null) {
            loader = ImageLoader(context.applicationContext, cacheOptions)
        }
    }

    suspend fun loadImage(url: String?): Bitmap? {
        // A null url returns null without touching the loader; a missing loader also yields null.
        return loader?.getBitmap(url ?: return null)
    }

    suspend fun downloadImage(url: String?): String? {
        return loader?.getImageFilePath(url ?: return null)
    }

    fun show(imgUrl: String, view: ImageView) {
        show(imgUrl, view, ImageViewShowOptions.Builder().build())
    }

    fun show(imgUrl: String, view: ImageView, options: ImageViewShowOptions) {
        view.tag = imgUrl
        // Runs on Main so setImageBitmap happens on the UI thread; a null bitmap shows the error
        // image of the options, if any.
        GlobalScope.launch(Dispatchers.Main) {
            val bitmap = loadImage(imgUrl)
            // The view may have been reused for another url in the meantime
            if (bitmap != null && view.tag == imgUrl) {
                // The transformation receives the view's current width and height; without one the
                // bitmap is set unchanged.
                view.setImageBitmap(options.bitmapTransformation?.transform(bitmap, view.width, view.height) ?: bitmap)
            } else if (bitmap == null && view.tag == imgUrl && options.errorResId != 0) {
                view.setImageResource(options.errorResId)
            }
        }
    }

    /**
     * Null when checkInit was never called.
     */
    fun release(): Unit? {
        return loader?.release()
    }


}
