/*
 * Keeps one process-wide server timestamp. Zero means unset, so reads return the device clock
 * until a non-zero value is stored.
 */
package com.wellevex.nosdk.net

class ServerTime {

    companion object {
        private var serverTime = 0L

        @JvmStatic
        fun getServerTime(): Long {
            return if (serverTime == 0L) System.currentTimeMillis() else serverTime
        }

        @JvmStatic
        fun setServerTime(serverTime: Long) {
            ServerTime.serverTime = serverTime
        }
    }
}
