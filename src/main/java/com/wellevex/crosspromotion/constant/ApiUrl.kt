/*
 * Builds the three endpoint URLs from a mutable base URL at call time, so changing baseUrl
 * redirects every later request.
 */
package com.wellevex.crosspromotion.constant

internal class ApiUrl {
    companion object {
        @JvmStatic
        var baseUrl = "https://ads-sdk.example"

        @JvmStatic
        fun getInitUrl(): String = "$baseUrl/access/ads/init"

        @JvmStatic
        fun getRequestAdUrl(): String = "$baseUrl/access/ads/get"

        @JvmStatic
        fun getUploadAdActionUrl(): String = "$baseUrl/access/ads/set"
    }
}
