/*
 * Turns a server response string into an ApiResponse. The metadata comes from single-letter keys
 * of the wrapper object, and the business data comes from "r". Non-success responses are returned
 * before "r" is touched. For listed paths, "r" is decrypted with the game key before being parsed
 * as JSON; for other paths it is parsed directly. A malformed wrapper makes the whole result null,
 * while a bad payload only leaves the data null.
 */
package com.wellevex.nosdk.net

import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.nosdk.config.GameConfig
import org.json.JSONException
import org.json.JSONObject

class EncryptedApiParser {

    companion object {
        // Api paths whose response data is AES encrypted with the game key
        private val encryptedApiPaths = setOf(
            "deeplink/url/match",
            "deeplink/url/info"
        )

        @JvmStatic
        fun parse(data: String?): ApiResponse? {
            // Null, empty or whitespace-only input gives null, the same result as malformed JSON.
            if (data.isNullOrBlank()) return null

            val response = ApiResponse()
            try {
                val wrapper = JSONObject(data)
                response.setApiPath(wrapper.optString("a"))
                // If "c" is missing, the code ApiResponse already holds is kept.
                response.setCode(wrapper.optInt("c", response.getCode()))
                response.setDescription(wrapper.optString("d"))
                response.setExtra(wrapper.optString("e"))
                // If "t" is missing, the device clock is used.
                response.setServerTime(wrapper.optLong("t", System.currentTimeMillis()))
                LogUtils.d("serverTime = ${response.getServerTime()}")

                val encryptedPayload = wrapper.optString("r")
                // For a failed request the data is never set and "r" is not parsed.
                if (!response.isSuccess()) return response

                val businessData = if (encryptedApiPaths.contains(response.getApiPath())) {
                    LogUtils.d("Api request success: ${response.getApiPath()}, need to decode data.")
                    try {
                        // The key is the UTF-8 bytes of GameConfig.gameKey.
                        val keyBytes = GameConfig.gameKey.toByteArray(Charsets.UTF_8)
                        // Payload is head/tail swapped, then Base64 encoded, then AES-128 encrypted
                        val decodedPayload = SecurityUtils.getAES128Decode(
                            keyBytes,
                            SecurityUtils.safeBase64DecodeToBytes(
                                SecurityUtils.exchangeStringHeadTailChar(8, encryptedPayload)
                            )
                        )
                        LogUtils.d("Decode data: $decodedPayload")
                        JSONObject(decodedPayload)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    try {
                        JSONObject(encryptedPayload)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }

                response.setData(businessData)
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

            return response
        }
    }
}
