/*
 * Serves as the base dialog for the SDK screens. It applies the language setting at construction
 * and serves localized strings through `LanguageUtils`. Three features are opt-in. Subclasses can
 * hide the system bars, react to display rotation by polling on accelerometer events, or repaint a
 * background image whenever the owning activity is started again. The `enable…` methods only store
 * state. `onStart` and `onStop` register and unregister the sensor listener, and `show` and
 * `dismiss` register and unregister the activity lifecycle callback.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.WindowManager
import com.wellevex.common.utils.BitmapUtils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ResourceUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.utils.ActivityLifecycleAdapter
import com.wellevex.nosdk.utils.LanguageUtils

open class BaseDialog : Dialog {
    /**
     * Created by `initActivityLifecycleCallback`, registered on the application in `show` and
     * removed in `dismiss`. It stays null unless one of the background-image methods was called.
     */
    private var mActivityLifecycleCallbacks: ActivityLifecycleAdapter? = null

    protected val mActivity: Activity

    /**
     * Holds the background drawable, either built from a supplied bitmap or decoded from a named
     * drawable and then cached. Once it is set, later activity starts reuse it instead of decoding
     * again.
     */
    protected var mBackgroundImgSource: BitmapDrawable? = null
    /**
     * An empty or blank name means no named drawable is looked up.
     */
    private var mBackgroundDrawableImgName = ""
    /**
     * Subclasses can set this to false before `onCreate` to keep the theme's window background.
     */
    protected var isBackgroundTransparent: Boolean = true

    private var mSensorManager: SensorManager? = null
    private var mSensorEventListener: SensorEventListener? = null
    /**
     * Stays -1 until `enableObservedOrientationChanged` records the current display rotation.
     */
    private var mCurrentRotation = -1
    protected var enableHideSystemUI: Boolean = false

    /**
     * Both constructors keep the activity and initialize the language before any `getString` call
     * can run.
     */
    constructor(context: Activity) : super(context) {
        this.mActivity = context
        LanguageUtils.initLanguage(context)
    }

    constructor(context: Activity, themeResId: Int) : super(context, themeResId) {
        this.mActivity = context
        LanguageUtils.initLanguage(context)
    }

    /**
     * Registration happens in `onStart`, so this must be called before the dialog starts to have
     * any effect. Accelerometer events act only as a frequent trigger and their values are
     * ignored. Each event compares the display rotation with the stored one and calls
     * `onOrientationChanged` only when it changed. For example, going from rotation 0 to 1 fires
     * once with 1, and later events at 1 fire nothing.
     */
    protected fun enableObservedOrientationChanged() {
        LogUtils.d("enableObservedOrientationChanged.")
        mCurrentRotation = mActivity.windowManager.defaultDisplay.rotation
        mSensorEventListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                if (mCurrentRotation != mActivity.windowManager.defaultDisplay.rotation) {
                    mCurrentRotation = mActivity.windowManager.defaultDisplay.rotation
                    this@BaseDialog.onOrientationChanged(mCurrentRotation)
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }
        // If the service lookup returns null, `onStart` skips the registration through the safe
        // call.
        mSensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    }

    open fun onOrientationChanged(orientation: Int) {
    }

    protected fun getString(resId: Int): String {
        return LanguageUtils.getString(resId);
    }

    /**
     * Uses the drawable named "omni_dialog_bg".
     */
    fun enableShowBackgroundImageWhenActivityResume() {
        enableShowBackgroundImageWhenActivityResume("omni_dialog_bg")
    }

    fun enableShowBackgroundImageWhenActivityResume(backgroundDrawableImgName: String) {
        this.mBackgroundDrawableImgName = backgroundDrawableImgName
        initActivityLifecycleCallback()
    }

    /**
     * A null bitmap is ignored, and no lifecycle callback is created.
     */
    fun enableShowBackgroundImageWhenActivityResume(bitmap: Bitmap?) {
        if (bitmap != null) {
            mBackgroundImgSource = BitmapDrawable(mActivity.resources, bitmap)
            initActivityLifecycleCallback()
        }
    }

    private fun initActivityLifecycleCallback() {
        mActivityLifecycleCallbacks = object : ActivityLifecycleAdapter() {
            override fun onActivityStarted(activity: Activity) {
                super.onActivityStarted(activity)
                // The callbacks are registered application-wide, so starts of any other activity
                // are ignored here.
                if (activity == mActivity) {
                    window?.let { window ->
                        if (mBackgroundImgSource != null) {
                            window.setBackgroundDrawable(mBackgroundImgSource)
                        } else if (mBackgroundDrawableImgName.isNotBlank()) {
                            val resId = ResourceUtils.getDrawableId(
                                context,
                                mBackgroundDrawableImgName
                            )
                            if (resId != 0) {
                                val width = DeviceUtils.getRealWidth(context)
                                val height = DeviceUtils.getRealHeight(context)
                                val bitmap =
                                    BitmapFactory.decodeResource(context.resources, resId)
                                // The decoded resource is cut to the device's real screen width
                                // and height. The result is cached in `mBackgroundImgSource`, so
                                // the decoding happens only on the first matching start.
                                val subBitmap = BitmapUtils.cutBitmap(bitmap, width, height)
                                mBackgroundImgSource =
                                    BitmapDrawable(mActivity.resources, subBitmap)
                                window.setBackgroundDrawable(
                                    mBackgroundImgSource
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after the theme has been applied, replacing the window background with transparent
        // unless a subclass turned this off.
        if (isBackgroundTransparent) {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onStart() {
        super.onStart()
        // Pairs with `onStop`. If `enableObservedOrientationChanged` was never called, the manager
        // is null and nothing is registered.
        mSensorManager?.registerListener(
            mSensorEventListener,
            mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    override fun onStop() {
        super.onStop()
        mSensorManager?.unregisterListener(mSensorEventListener)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system bars are hidden again each time the window regains focus.
        if (enableHideSystemUI && hasFocus) {
            WindowUtils.hideSystemUI(window)
        }
    }

    override fun show() {
        // The window is shown while flagged not focusable and becomes focusable again right after
        // `super.show`, so it is added without taking focus at the moment it appears.
        if (enableHideSystemUI) {
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            super.show()
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        } else {
            super.show()
        }
        // When a background drawable exists, the window background is reset to transparent at show
        // time. The image itself is applied by the lifecycle callback on the activity's next
        // start.
        if (mBackgroundImgSource != null) {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }

        // Unregistering first keeps repeated `show` calls from registering the same callback
        // twice.
        mActivityLifecycleCallbacks?.let {
            mActivity.application.unregisterActivityLifecycleCallbacks(it)
            mActivity.application.registerActivityLifecycleCallbacks(it)
        }
    }

    /**
     * Only the lifecycle callback is removed here; the sensor listener is removed in `onStop`.
     */
    override fun dismiss() {
        mActivityLifecycleCallbacks?.let {
            mActivity.application.unregisterActivityLifecycleCallbacks(it)
        }
        super.dismiss()
    }
}
