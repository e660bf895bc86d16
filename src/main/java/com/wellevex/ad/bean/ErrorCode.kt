package com.wellevex.ad.bean

/**
 * Integer codes for ad state errors, kept as constants in the companion object.
 */
class ErrorCode {

    companion object {
        /**
         * The ad is not loaded.
         */
        const val AD_NOT_LOADED = 1001
        /**
         * The ad is loading.
         */
        const val AD_LOADING = 1002
        /**
         * The ad is not ready.
         */
        const val AD_NOT_READY = 1003
    }
}
