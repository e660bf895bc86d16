/*
 * Stand-in for Snap Kit's Bitmoji OnBitmojiSelectedListener (Bitmoji is a sign-in bound service that is not
 * rebuilt): told the picked sticker's image URL and its preview.
 */
package com.snapchat.kit.sdk.bitmoji;

import android.graphics.drawable.Drawable;

public interface OnBitmojiSelectedListener {
    void onBitmojiSelected(String imageUrl, Drawable previewDrawable);
}
