/*
 * Uploads a byte array for the signed-in user in two steps: it asks the backend, through
 * SuspendNetApi, for a pre-signed PUT URL matching the file suffix, then PUTs the bytes there with
 * the given Content-Type. Each step is logged as a "file_upload" analytics event, and the outcome
 * reaches the optional callback as either the download URL or an error code with message. Work
 * after the login check runs in a coroutine, so uploadFile returns before the network steps
 * finish, and only the missing-login failure is reported synchronously.
 */
package com.wellevex.nosdk.share.aws

import com.wellevex.common.utils.LogUtils
import com.wellevex.network.HttpUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SuspendNetApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object FileUploader {

    /**
     * 上传文件
     * @param fileData Byte的形式的文件数据
     * @param fileContentType 文件的Content-Type
     * @param filePattern 文件的后缀
     */
    @JvmStatic
    fun uploadFile(
        fileData: ByteArray,
        fileContentType: String,
        filePattern: String,
        callback: OnSdkCallback<String>?
    ) {
        BiLogger.logSdkEventWithParams("file_upload", EventParams.stepParams("call_upload"))
        val user: User? = UserDataStore.getInstance().getCurrentUser()
        // Without a signed-in user there is no token for the pre-sign request, so it fails right
        // away on the calling thread.
        if (user == null) {
            BiLogger.logSdkEventWithParams("file_upload", EventParams.stepErrorParams("get_url_fail", 10011, "Login first."))
            callback?.onFailed(SDK_CALLBACK_CODES.ERROR_REQUIRE_LOGIN, "Login first.")
            return
        }
        // GlobalScope ties the upload to no caller lifecycle; it keeps running even if the caller
        // goes away.
        GlobalScope.launch (Dispatchers.IO) {
            val result = SuspendNetApi.getAwsUploadPreSign(user.token, filePattern)
            if (result.success) {
                val data = result.data as JSONObject?
                val putUrl = data?.optString("putURL")
                // The download URL is read here and captured by the PUT callback, since onSuccess
                // below only logs the PUT response body.
                val downloadUrl = data?.optString("downloadURL") ?: ""
                // A null data object also lands here, because putUrl is then null.
                if (putUrl.isNullOrBlank()) {
                    BiLogger.logSdkEventWithParams("file_upload", EventParams.stepErrorParams("get_url_fail", 10003, "The upload URL is blank."))
                    callback?.onFailed(SDK_CALLBACK_CODES.INTERNAL_ERROR, "The upload URL is blank.")
                    return@launch
                }
                BiLogger.logSdkEventWithParams("file_upload", EventParams.stepParams("get_url_success"))
                LogUtils.d("The upload file url: $putUrl")

                val headers = HashMap<String, String>()
                headers["Content-Type"] = fileContentType
                HttpUtils.putRequest(putUrl, headers, fileData, object : HttpUtils.Callback {
                    override fun onFailure(httpStatus: Int, msg: String?) {
                        val failMsg = "Upload file failed: httpStatus = $httpStatus, msg = $msg"
                        BiLogger.logSdkEventWithParams("file_upload", EventParams.stepErrorParams("upload_fail", 10006, failMsg))
                        LogUtils.d(failMsg)
                        callback?.onFailed(SDK_CALLBACK_CODES.NETWORK_ERROR, failMsg)
                    }

                    override fun onSuccess(data: String?) {
                        LogUtils.d("Upload file success: $data")
                        BiLogger.logSdkEventWithParams("file_upload", EventParams.stepParams("upload_success"))
                        callback?.onSuccess(downloadUrl)
                    }

                })
            } else {
                // The backend's own code and message are passed through unchanged, unlike the
                // fixed SDK codes used for the other failures.
                BiLogger.logSdkEventWithParams("file_upload", EventParams.stepErrorParams("get_url_fail", result.code, result.message))
                callback?.onFailed(result.code, result.message)
            }
        }

    }
}
