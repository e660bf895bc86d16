package com.wellevex.nosdk

import com.wellevex.nosdk.bean.GoodsInfo
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.utils.ResponseJsonUtils

internal class ListCallbackAdapter(private val callback: OnSdkSingleCallback<String>) :
    OnSdkCallback<List<GoodsInfo>> {
    /**
     * Converts a successful goods list into the SDK JSON result format and delivers it via the supplied single-callback.
     *
     * @param goodsInfos The list of goods returned on success.
     */
    override fun onSuccess(goodsInfos: List<GoodsInfo>) {
        // Success always carries the literal message "success" and the list, which may be empty.
        val json =
            ResponseJsonUtils.buildListResponse(true, "success", goodsInfos)
        callback.onCallback(json)
    }

    /**
     * Reports a goods retrieval failure to the callback by serializing an SDK-style error result.
     *
     * @param errorCode The error code returned by the operation.
     * @param errorDescription A human-readable description of the error; may be null when unavailable.
     */
    override fun onFailed(
        errorCode: Int,
        errorDescription: String?
    ) {
        // errorCode is dropped. Only the description reaches the result, or "" when it is null,
        // and the data slot is null.
        val json =
            ResponseJsonUtils.buildListResponse(false, errorDescription ?: "", null)
        callback.onCallback(json)
    }
}
