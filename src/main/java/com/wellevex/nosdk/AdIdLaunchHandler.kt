package com.wellevex.nosdk

import android.app.Application
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.data.UserDataStore

/**
 * Lambda used as a Google Play Service AdId callback.
 *
 * Persists the new AdId to [UserDataStore] and stores it as a BI common parameter if no AdId
 * was stored before, puts it into the BI SDK info as `cur_advertising_id`, and then delegates
 * to [OmniSdkApiManager2.handleOnLaunchBI].
 */
internal class AdIdLaunchHandler(
    private val storedAdId: String?,
    private val manager: OmniSdkApiManager2,
    private val application: Application,
    private val isFirstLaunch: Boolean
) : (String) -> Unit {
    override fun invoke(adId: String) {
        // Only the first stored ID is kept; later IDs never overwrite it or the advertising_id
        // common param. A blank adId is saved as is.
        if (storedAdId.isNullOrBlank()) {
            UserDataStore.getInstance().saveAdvertisingId(adId)
            BiLogger.addCommonParam("advertising_id", adId)
        }
        // This is always updated, so cur_advertising_id can differ from the persisted
        // advertising_id.
        BiLogger.putSdkInfo("cur_advertising_id", adId)
        // Launch BI runs only after both AdId fields are set.
        manager.handleOnLaunchBI(application.applicationContext, isFirstLaunch)
    }
}
