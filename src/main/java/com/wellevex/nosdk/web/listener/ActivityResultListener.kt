package com.wellevex.nosdk.web.listener

/**
 * Told when an activity started for a result (the Messenger share) comes back.
 */
interface ActivityResultListener {
    fun onResult()
}
