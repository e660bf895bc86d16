package com.wellevex.nosdk

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.data.UserDataStore

internal object AppInstanceIdHandler : (String) -> Unit {
    /**
     * Handles receipt of the current app instance identifier.
     *
     * If the provided instance id is non-blank and differs from the cached value, the new id is saved and added to BI common parameters.
     *
     * @param appInstanceId The current app instance identifier; may be blank.
     */
    override fun invoke(appInstanceId: String) {
        LogUtils.d("FirebaseAppInstanceId = $appInstanceId")
        val cachedAppInstanceId = UserDataStore.getInstance().appInstanceId
        // A blank ID never replaces the cached one, and an unchanged ID skips both the save and
        // addCommonParam.
        if (appInstanceId.isNotBlank() && cachedAppInstanceId != appInstanceId) {
            LogUtils.d("FirebaseAppInstanceId changed, save to cache and add BI common.")
            // The cache is written first, and later calls compare against this value.
            UserDataStore.getInstance().saveAppInstanceId(appInstanceId)
            BiLogger.addCommonParam("firebase_appinstance_id", appInstanceId)
        }
    }
}
