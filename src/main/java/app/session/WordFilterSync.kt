/*
 * Posts a request for the sensitive word lists, carrying the game ID and the dictionary versions
 * stored through SpUtils. HttpUtils is given a trailing lambda that receives the built request,
 * and signRequest adds a header with an HMAC-SHA256 signature over the JSON form of the same
 * params map. The outcome goes to the caller's callback.
 */
package app.session

import android.content.Context
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.network.HttpUtils
import com.wellevex.network.LogUtils
import com.wellevex.network.Request
import com.wellevex.wordfilter.network.WFRequestUrl
import org.json.JSONObject

/**
 * 敏感词请求
 */
class WordFilterSync {

    companion object SensitiveWordFetcher {
        // 请求签名
        fun signRequest(gameKey: String, params: MutableMap<String, Any>, request: Request) {
            // The key is gameKey and the message is JSONObject(params).toString(), so the
            // signature covers exactly the entries in the map, including the nested dicts array.
            val signature = SecurityUtils.HMAC_SHA256(gameKey, JSONObject(params).toString())
            request.addHeader("Nosdk-Sign", signature)
            LogUtils.d("preHandleRequest")
            LogUtils.d("url=${request.url}")
            LogUtils.d("header=${request.header}")
            LogUtils.d("params=$params")
        }

        @JvmStatic
        fun fetchSensitiveWords(context: Context, gameID: Int, gameKey: String, callback: HttpUtils.Callback) {
            // 请求参数，在请求预处理中签名
            val params: MutableMap<String, Any> = mutableMapOf()
            // The black and gray versions go into dicts as dict_id 2 and 3, and the replace
            // version falls back to 9 when nothing is stored.
            params["gameID"] = gameID
            // 黑名单版本号
            val blackVersion: Int = SpUtils.getInt(context, "word_filter_black_word_version")
            // 灰名单版本号
            val graySensitivesVersion: Int = SpUtils.getInt(context, "word_filter_gray_word_version")
            // 全部词库版本号
            params["dicts"] = arrayOf(
                mapOf("version" to blackVersion,"dict_id" to 2),
                mapOf("version" to graySensitivesVersion,"dict_id" to 3),
            )

            // 白名单版本号
            params["white_version"] = SpUtils.getInt(context, "word_filter_white_word_version")
            // 替换词
            params["replace_version"] = SpUtils.getInt(context, "word_filter_special_word_version", 9)

            val url = WFRequestUrl.sensitivesUrl
            HttpUtils.post(
                url,
                params,
                Request.defaultTimeout,
                callback,
                false,
            ) { request ->
                signRequest(gameKey, params, request)
            }
        }
    }

}
