package com.wellevex.imageloader.options

import com.wellevex.imageloader.transform.BitmapTransformation

/**
 * How ImageLoaderManager.show puts an image into its view: the transformation applied to a loaded
 * bitmap, and the drawable shown when loading fails (0 = none).
 */
class ImageViewShowOptions private constructor(builder: Builder) {

    val errorResId: Int = builder.errorResId

    val bitmapTransformation: BitmapTransformation? = builder.bitmapTransformation

    class Builder {
        internal var errorResId = 0
        internal var bitmapTransformation: BitmapTransformation? = null

        fun setErrorResId(resId: Int) = apply { errorResId = resId }

        fun setBitmapTransformation(transformation: BitmapTransformation?) = apply { bitmapTransformation = transformation }

        fun build() = ImageViewShowOptions(this)
    }
}
