/*
 * Base activity that sets the app theme, inflates the subclass layout, shows a reusable loading
 * dialog and reads localized strings through ResourceManager. On pre-P devices where NotchUtils
 * reports a notch, it pads the root container by the status bar height on the edge that matches
 * the current display rotation. That check runs once in each onStart and again on every
 * accelerometer event. The listener is registered in onStart and removed in onStop, so it only
 * runs while the activity is started. Subclasses must supply both layout ids, and the root
 * container's layout params must be MarginLayoutParams.
 */
package com.wellevex.platform.view.activity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.NotchUtils
import com.wellevex.platform.R
import com.wellevex.platform.util.ResourceManager
import com.wellevex.platform.view.LoadingDialog
import com.wellevex.platform.view.LoadingView

abstract class BaseActivity : AppCompatActivity(), LoadingView {
    // region Loading dialog.
    private var mLoadingView: LoadingDialog? = null
    // endregion

    // region Resource manager.
    private var resourceManager: ResourceManager? = null
    // endregion

    // region Handle Notch under Android P.
    private var mSensorManager: SensorManager? = null
    /**
     * Created only when the notch workaround is active, together with mSensorManager, so both stay
     * null on other devices.
     */
    private var mSensorEventListener: SensorEventListener? = null
    private var hasNotchInScreenUnderAndroidP = false
    private var mRootContainerViewGroup: ViewGroup? = null
    private var mLayoutParams: ViewGroup.MarginLayoutParams? = null
    /**
     * Read once in onCreate and used as the margin size for every rotation.
     */
    private var mStatusBarHeight = 0
    /**
     * -1 matches no Surface rotation constant (0 to 3), so the first rotation check always applies
     * margins.
     */
    private var mCurrentRotation = -1
    // endregion

    protected abstract fun getLayoutId(): Int

    /**
     * The view with this id gets its margins adjusted; it is looked up only when the notch
     * workaround is active.
     */
    protected abstract fun getRootContainerViewGroupId(): Int

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Set before onCreate runs, so getLocalString already works while the subclass builds its
        // views.
        resourceManager = ResourceManager.getInstance()
    }

    protected fun getLocalString(@StringRes resId: Int): String {
        // Falls back to an empty string when the manager is missing or returns null.
        return resourceManager?.getString(resId) ?: ""
    }

    override fun showLoading(message: String?) {
        // The dialog is built once and reused; because it ignores outside touches and back
        // presses, only hideLoading closes it.
        if (mLoadingView == null) {
            mLoadingView = LoadingDialog(this)
            mLoadingView!!.setCanceledOnTouchOutside(false)
            mLoadingView!!.setCancelable(false)
        }
        mLoadingView!!.show()
    }

    override fun hideLoading() {
        if (mLoadingView != null) {
            // Does nothing if showLoading was never called.
            mLoadingView!!.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView so the inflated layout uses this theme.
        setTheme(R.style.WellevexActivityTheme)
        setContentView(getLayoutId())

        mStatusBarHeight = DeviceUtils.getStatusBarHeight(this)

        // The SDK check runs first, so NotchUtils is consulted only below Android P.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && NotchUtils.hasNotchInScreenUnderAndroidP(
                this
            )
        ) {
            hasNotchInScreenUnderAndroidP = true

            mSensorEventListener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    // Each sensor event only polls the display rotation, and margins are rewritten
                    // only when it differs from the last one seen, so repeated events in one
                    // orientation cost a single comparison.
                    if (mCurrentRotation != windowManager.defaultDisplay.rotation) {
                        mCurrentRotation = windowManager.defaultDisplay.rotation
                        when (mCurrentRotation) {
                            // ROTATION_90 puts the margin on the left edge, ROTATION_270 on the
                            // right, and 0 or 180 on the top; this mapping must stay in step with
                            // handleNotchUnderAndroidP.
                            Surface.ROTATION_90 -> {
                                mLayoutParams?.setMargins(mStatusBarHeight, 0, 0, 0)
                            }
                            Surface.ROTATION_270 -> {
                                mLayoutParams?.setMargins(0, 0, mStatusBarHeight, 0)
                            }
                            else -> {
                                mLayoutParams?.setMargins(0, mStatusBarHeight, 0, 0)
                            }
                        }
                        // Reassigning the same mutated params object is what makes the view lay
                        // itself out again with the new margins.
                        mRootContainerViewGroup?.layoutParams = mLayoutParams
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                }
            }
            // Assigned only here, so a non-null manager also serves as the flag that onStart and
            // onStop check.
            mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?

            mRootContainerViewGroup = findViewById(getRootContainerViewGroupId())
            // Captured once; later rotations mutate this same object rather than reading fresh
            // params.
            mLayoutParams =
                mRootContainerViewGroup?.layoutParams as ViewGroup.MarginLayoutParams
        }
    }

    override fun onStart() {
        super.onStart()
        if (mSensorManager != null) {
            // Accelerometer readings serve only as a frequent trigger; their values are never
            // read.
            mSensorManager?.registerListener(
                mSensorEventListener,
                mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
        // Also covers rotations that happened while the activity was stopped and the listener was
        // off.
        handleNotchUnderAndroidP()
    }

    override fun onStop() {
        super.onStop()
        if (mSensorManager != null) {
            // Pairs with the registration in onStart so no sensor events arrive while the activity
            // is stopped.
            mSensorManager?.unregisterListener(mSensorEventListener)
        }
    }

    private fun handleNotchUnderAndroidP() {
        if (!hasNotchInScreenUnderAndroidP) {
            return
        }
        LogUtils.d("WellevexActivity handle notch under Android P.")
        val currentRotation = windowManager.defaultDisplay.rotation
        // The same rotation means the margins already match, so nothing is reapplied.
        if (mCurrentRotation == currentRotation) {
            return
        }

        mCurrentRotation = currentRotation
        LogUtils.d("Rotation is changed. Update the margin.")

        when (mCurrentRotation) {
            Surface.ROTATION_90 -> {
                mLayoutParams?.setMargins(mStatusBarHeight, 0, 0, 0)
            }
            Surface.ROTATION_270 -> {
                mLayoutParams?.setMargins(0, 0, mStatusBarHeight, 0)
            }
            else -> {
                mLayoutParams?.setMargins(0, mStatusBarHeight, 0, 0)
            }
        }
        mRootContainerViewGroup?.layoutParams = mLayoutParams
    }

}
