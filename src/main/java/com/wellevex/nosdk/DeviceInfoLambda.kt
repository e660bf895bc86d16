package com.wellevex.nosdk

import android.content.Context
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.UDIDUtils
import com.wellevex.nosdk.bean.DeviceInfo
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.manager.PrivacyManager
import org.json.JSONObject
import java.util.Locale

/**
 * Receives a UDID string, builds a DeviceInfo object, and invokes the provided callback with the result.
 *
 * The DeviceInfo is populated with the supplied UDID, Android ID, and a location JSON containing `country`, `city`, and `subdivision` (country falls back to the device default locale if unset). If PrivacyManager indicates the user has opted out, the Advertising ID is set to an empty string and the callback is invoked with the DeviceInfo; otherwise UDIDUtils is queried for the advertising ID and the callback is invoked once the advertising ID is obtained.
 */
internal class DeviceInfoLambda(
    private val context: Context,
    private val callback: OnSdkCallback<DeviceInfo>
) : (String) -> Unit {
    /**
     * Builds a DeviceInfo object from the provided UDID and delivers it via the callback.
     *
     * Populates fields of the DeviceInfo: UDID, Android ID, and a location JSON string containing `country`, `city`, and `subdivision` obtained from UserDataStore (country falls back to the device default locale if unset). If the user has not opted out, performs an asynchronous lookup for the Google AdId and invokes the callback when available; if the user has opted out, sets the AdId to an empty string and invokes the callback immediately.
     *
     * @param udid The device UDID string used to populate the DeviceInfo's UDID.
     */
    override fun invoke(udid: String) {
        val info = DeviceInfo()
        info.setUdid(udid)

        val androidID = DeviceUtils.getAndroidID(context)
        info.setAndroidID(androidID)

        // A blank stored country, as well as a null one, falls back to the default locale's
        // country code, which can itself be empty.
        val country = UserDataStore.getInstance().country
            .let { if (it.isNullOrBlank()) Locale.getDefault().country else it }
        // If city or subdivision is null, JSONObject.put leaves that key out instead of writing
        // null.
        val locationJson = JSONObject().apply {
            put("country", country)
            put("city", UserDataStore.getInstance().city)
            put("subdivision", UserDataStore.getInstance().subdivision)
        }
        info.setLocation(locationJson.toString())

        // get google advertisingID
        if (!PrivacyManager.isOptOut(context)) {
            LogUtils.d("user not optOut, getDeviceInfo with advertisingID")
            UDIDUtils.getAdIdFromGoogleService(context, AdvertisingIdCallback(info, callback))
        } else {
            LogUtils.d("user optOut, getDeviceInfo with not advertisingID")
            // Opted-out devices get an empty advertising ID rather than null, so the field is
            // always set before onSuccess.
            info.setAdvertisingID("")
            callback.onSuccess(info)
        }
    }
}
