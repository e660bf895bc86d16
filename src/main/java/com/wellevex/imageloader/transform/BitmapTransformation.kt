package com.wellevex.imageloader.transform

import android.graphics.Bitmap

/**
 * Turns a loaded bitmap into the one that is shown, for a view of outWidth x outHeight.
 */
interface BitmapTransformation {
    fun transform(toTransform: Bitmap?, outWidth: Int, outHeight: Int): Bitmap?
}
