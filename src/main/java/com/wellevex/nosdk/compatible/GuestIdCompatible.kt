package com.wellevex.nosdk.compatible

import com.wellevex.nosdk.callback.OnCreateGuestIdListener

/**
 * Where the game registers its own guest id source. GuestLogin asks it for a new guest id; with none set, the
 * SDK makes the id itself.
 */
object GuestIdCompatible {
    @JvmStatic
    var onCreateGuestIdListener: OnCreateGuestIdListener? = null
}
