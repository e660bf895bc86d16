/*
 * Builds the push gateway URLs for device-token and tag operations by adding fixed paths to the
 * environment's push base URL.
 */
package com.wellevex.push.constant

import com.wellevex.common.env.EnvApiManager

/**
 * push api网关
 *
 */
internal class PushApiUrl {
    companion object {
        /**
         * These are getters rather than stored values, so each read uses the current pushBaseUrl.
         */
        @JvmStatic
        val clearDeviceTokenUrl: String
            get() = "${EnvApiManager.pushBaseUrl}/access/token/clear"

        @JvmStatic
        val setDeviceTokenUrl: String
            get() = "${EnvApiManager.pushBaseUrl}/access/token/set"

        @JvmStatic
        val addUserTagsUrl: String
            get() = "${EnvApiManager.pushBaseUrl}/access/tagmap/add"

        @JvmStatic
        val removeAccountTagsUrl: String
            get() = "${EnvApiManager.pushBaseUrl}/access/tagmap/del"

        @JvmStatic
        val resetAccountTagsUrl: String
            get() = "${EnvApiManager.pushBaseUrl}/access/tagmap/clear"
    }
}
