/*
 * Receives the outcome of FirebaseRemoteConfig.fetchAndActivate: an activation flag or a failure
 * message.
 */
package com.wellevex.ad.listener

interface OnFirebaseRemoteConfigFetchCallback {

    /**
     * 获取成功回调
     */
    fun onSuccess(configUpdate: Boolean)

    /**
     * 获取失败回调
     */
    fun onFailed(msg: String)
}
