package com.wellevex.nosdk.share.e

import com.wellevex.nosdk.callback.OnBitmojiSelectedListener
import com.wellevex.nosdk.share.snapchat.BitmojiStickerLauncher

/**
 * The listeners of the share screens: the Bitmoji picker's is the one set on BitmojiStickerLauncher.
 */
class ShareCallbacks private constructor() {
    var listener: OnBitmojiSelectedListener?
        get() = BitmojiStickerLauncher.listener
        set(value) {
            BitmojiStickerLauncher.listener = value
        }

    companion object {
        @JvmStatic
        val instance = ShareCallbacks()
    }
}
