/*
 * Callback receiving a selected bitmoji's id together with its drawable.
 */
package com.wellevex.nosdk.callback

import android.graphics.drawable.Drawable

interface OnBitmojiSelectedListener {
    fun onBitmojiSelected(bitmojiId: String, drawable: Drawable)
}
