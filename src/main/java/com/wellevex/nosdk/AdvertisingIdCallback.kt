package com.wellevex.nosdk

import com.wellevex.nosdk.bean.DeviceInfo
import com.wellevex.nosdk.callback.OnSdkCallback

internal class AdvertisingIdCallback(
    private val info: DeviceInfo,
    private val callback: OnSdkCallback<DeviceInfo>
) : (String) -> Unit {
    /**
     * Stores the provided advertising ID into the given DeviceInfo and notifies success via the callback.
     *
     * @param advertisingIdFromGoogle The advertising ID (may be blank or non-blank).
     */
    override fun invoke(advertisingIdFromGoogle: String) {
        // The ID is stored even when blank. Here blank is not treated as failure, unlike in
        // AdIdCallback.
        info.setAdvertisingID(advertisingIdFromGoogle)
        callback.onSuccess(info)
    }
}
