/*
 * Keeps the ad's content container clear of a notch while the screen rotates. On each
 * accelerometer event it compares the display rotation with the dialog's stored rotation, and only
 * when they differ moves the dialog's statusBarInset to the matching margin; the event values
 * themselves are not used.
 */
package com.wellevex.crosspromotion.ad.h5.view

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.view.Surface
import android.widget.FrameLayout
import com.wellevex.common.utils.LogUtils

internal class H5OrientationListener(private val dialog: H5AdDialog) : SensorEventListener {

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent?) {
        val display = dialog.mActivity.windowManager.defaultDisplay
        if (dialog.rotation != display.rotation) {
            dialog.rotation = display.rotation
            val orientation = dialog.rotation
            LogUtils.d("onOrientationChanged $orientation")
            val params = dialog.mViewContainer.layoutParams as FrameLayout.LayoutParams
            when (orientation) {
                // Same placement as in H5AdDialog.onCreate: an 80 px inset becomes the left margin
                // at ROTATION_90, the right margin at ROTATION_270, and the top margin otherwise.
                Surface.ROTATION_90 -> params.setMargins(dialog.statusBarInset, 0, 0, 0)
                Surface.ROTATION_270 -> params.setMargins(0, 0, dialog.statusBarInset, 0)
                else -> params.setMargins(0, dialog.statusBarInset, 0, 0)
            }
            dialog.mViewContainer.layoutParams = params
        }
    }
}
