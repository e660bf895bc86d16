package com.wellevex.push.manager

/**
 * Holds the callback type of the push server requests; they are sent by DeviceTokenManager.
 */
object PushRequestManager {
    interface PushCallback : DeviceTokenManager.DeviceTokenListener
}
