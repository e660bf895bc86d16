/*
 * Holds one screenshot detector and one listener for the whole process. start creates the detector
 * only when image-read permission is granted, and updateActivity begins observation. pause and
 * release stop it, and detected paths reach the game listener through captureCallback.
 */
package com.wellevex.nosdk.utils

import android.Manifest
import android.app.Activity
import android.os.Build
import com.wellevex.common.tool.RequestPermissionManager
import com.wellevex.nosdk.callback.OnScreenCaptureListener

object ScreenCaptureManager {
    private var listener: OnScreenCaptureListener? = null

    //用于检测截屏事件
    private var capturer: ScreenshotDetector? = null

    /**
     * One callback instance is shared by every detector that start creates.
     */
    private val captureCallback: ScreenshotDetector.ScreenshotListener = ScreenshotDetector.ScreenshotListener {
        dispatchCaptureResult(it)
    }

    /**
     * Null paths are dropped, so the listener only ever receives a non-null path.
     */
    private fun dispatchCaptureResult(screenPath: String?) {
        if (screenPath != null) {
            listener?.callback(screenPath)
        }
    }

    /**
     * 使应用界面到后台时暂停检测
     */
    fun pause() {
        capturer?.pauseObserving()
    }


    /**
     * 使应用界面到前台时继续检测
     * 结合`pause()`一起使用
     */
    fun updateActivity(activity: Activity) {
        // This is the only place startObserving is called, so nothing is detected after start
        // until this runs; it does nothing before start.
        capturer?.startObserving(activity)
    }

    /**
     * 释放资源
     */
    fun release() {
        // The listener is cleared first, then observation is stopped and the detector dropped, so
        // isStarted returns false afterwards.
        listener = null
        capturer?.stopObserving()
        capturer = null
    }

    /**
     * It only checks the permission and never requests it. API 33+ checks READ_MEDIA_IMAGES, 23–32
     * checks READ_EXTERNAL_STORAGE, and older versions count as granted. When the check fails, the
     * existing listener and detector are kept as they were.
     */
    fun start(activity: Activity, listener: OnScreenCaptureListener?) {
        val isGrant: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            isGrant = RequestPermissionManager.getInstance()
                .checkPermissionGrant(activity, Manifest.permission.READ_MEDIA_IMAGES)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGrant = RequestPermissionManager.getInstance()
                .checkPermissionGrant(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            isGrant = true
        }
        if (isGrant) {
            this.listener = listener
            val detector = ScreenshotDetector(activity)
            capturer = detector
            detector.setListener(captureCallback)
        }
    }

    fun isStarted(): Boolean {
        return capturer != null
    }
}
