/*
 * Bridges an HTTP callback into a suspended coroutine by resuming it with a country string. A
 * failure, a non-200 status or an unparseable body resumes with null rather than an exception.
 */
package com.wellevex.crosspromotion.utils

import com.wellevex.common.utils.LogUtils
import com.wellevex.network.HttpUtils
import org.json.JSONArray
import org.json.JSONObject
import kotlin.Result
import kotlin.coroutines.Continuation

internal class CountryCallback(private val continuation: Continuation<String?>) : HttpUtils.Callback {

    override fun onFailure(code: Int, msg: String?) {
        LogUtils.e("getCountry failure, msg = $code")
        continuation.resumeWith(Result.success(null))
    }

    override fun onSuccess(content: String) {
        LogUtils.e("getCountry success, $content")
        var country: String? = null
        try {
            val jsonObject = JSONObject(content)
            // Expects status 200 and a data array whose first element is the country. Any other
            // shape throws inside the try and leaves country null.
            if (jsonObject["status"] == 200) {
                country = (jsonObject["data"] as JSONArray)[0] as String
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        continuation.resumeWith(Result.success(country))
    }
}
