/*
 * Shows a view as a draggable overlay window through WindowManager, built lazily by the subclass's
 * createView on the first show. show adds the window (on API 23+ only if overlay permission is
 * granted) and then registers for app foreground and display changes; hide removes the window and
 * unregisters both. While registered, going to the background detaches the window and coming back
 * re-adds it. Touch handling drags the window, treats a short near-stationary tap as a click,
 * snaps to the left or right edge on release and can hide on long press.
 */
package com.wellevex.common.floatview

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.display.DisplayManager
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.wellevex.common.utils.AppFrontDeskStateManager
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.OnAppFrontDeskStateChangedListener
import kotlin.math.abs

abstract class BaseFloatView(private val mContext: Context) : OnAppFrontDeskStateChangedListener {
    private val mWindowManager: WindowManager?
    private var mView: View? = null
    /**
     * True only while the view is attached to the window; it stays false when overlay permission
     * is missing and flips with foreground changes.
     */
    var isShowing: Boolean = false
    /**
     * Stays true from the first show until hide, independent of isShowing, so the listeners are
     * registered only once.
     */
    private var isListening = false
    /**
     * This one LayoutParams instance is reused for every add and position update, so x and y
     * persist across hide and show.
     */
    private val mViewParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
    var canMove = true
    var autoAttachedEdge = true
    private var isLongPressHideFloatView = false
    /**
     * Read once when the touch listener is built on the first show, so changing it afterwards does
     * not affect the existing view.
     */
    protected var longPressHideFloatViewTimeoutMills = 1000L

    init {
        mWindowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    }

    val view: View?
        get() = mView

    val isLandscape: Boolean
        get() = DeviceUtils.isLandscape(mContext)

    /** The display's rotation, one of Surface.ROTATION_0 to ROTATION_270. */
    val currentRotation: Int
        get() = mWindowManager?.defaultDisplay?.rotation ?: 0

    private var lastRotation = 0
    private var lastLandscape = false

    /**
     * Watches the display while the view shows: each rotation goes to onRotationChanged, and a change between
     * portrait and landscape also to onOrientationChanged.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}

        override fun onDisplayRemoved(displayId: Int) {}

        override fun onDisplayChanged(displayId: Int) {
            val rotation = currentRotation
            // Changes on any display arrive here; only a new rotation of the default display is
            // acted on.
            if (rotation == lastRotation) return
            lastRotation = rotation
            onRotationChanged(rotation)
            // When isLandscape reads the same as before, as can happen after a 180-degree turn,
            // only onRotationChanged runs.
            if (isLandscape != lastLandscape) {
                lastLandscape = isLandscape
                onOrientationChanged(rotation)
            }
        }
    }

    protected open fun onRotationChanged(rotation: Int) {
    }

    protected open fun onOrientationChanged(rotation: Int) {
    }

    protected fun isLongPressHideFloatView(): Boolean {
        return isLongPressHideFloatView
    }

    protected fun setLongPressHideFloatView(longPressHideFloatView: Boolean) {
        isLongPressHideFloatView = longPressHideFloatView
    }

    protected abstract fun createView(context: Context): View

    private fun initView() {
        mView = createView(mContext)
        initViewParams()
        addDefaultViewTouchEvent()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun addDefaultViewTouchEvent() {
        val subClassOnTouchListener = createTouchListener()
        mView?.setOnTouchListener(object : View.OnTouchListener {
            private var x = 0f
            private var y = 0f
            private var xDown = 0f
            private var yDown = 0f
            private var xMove = 0f
            private var yMove = 0f
            private var downUpTime: Long = 0
            private val TOUCH_SLOP = 20
            private var longPressTimeout: Long = longPressHideFloatViewTimeoutMills
            private val longPressRunnable = Runnable {
                if (isLongPressHideFloatView) {
                    hide()
                }
            }
            private val screenWidth = DeviceUtils.getScreenWidth(mContext)
            // Built before the view is attached, when its width is normally still 0, so
            // screenCenter is usually half the screen width, e.g. 540 for a 1080-pixel screen.
            private val screenCenter = (screenWidth - (mView?.width ?: 0)) / 2
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (!canMove) {
                    return false
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downUpTime = System.currentTimeMillis()
                        x = event.rawX
                        y = event.rawY
                        xDown = x
                        yDown = y
                        // The hide runs only if no later event removes this callback and
                        // isLongPressHideFloatView is true when the delay ends.
                        v.postDelayed(longPressRunnable, longPressTimeout)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Deltas are taken from the previous event, not the press point, so each
                        // move shifts the window by the finger's increment; e.g. rawX going from
                        // 200 to 215 moves params.x by 15.
                        xMove = event.rawX - x
                        yMove = event.rawY - y
                        x = event.rawX
                        y = event.rawY
                        updatePosition(
                            (mViewParams.x + xMove).toInt(),
                            (mViewParams.y + yMove).toInt()
                        )
                        // Once the finger has strayed more than 20 pixels from the press point the
                        // long press is cancelled for the rest of the gesture.
                        if (abs(xDown - x) > TOUCH_SLOP || abs(yDown - y) > TOUCH_SLOP) {
                            v.removeCallbacks(longPressRunnable)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        v.removeCallbacks(longPressRunnable)
                        // A release close to the press point counts as a click, otherwise snap to the nearest edge
                        if (abs(abs(xDown) - abs(event.rawX)) < 12 && abs(abs(yDown) - abs(event.rawY)) < 12) {
                            // Under 12 pixels of travel on both axes plus a release before
                            // longPressTimeout counts as a click; a longer stationary hold neither
                            // clicks nor snaps.
                            val upDownDuration = System.currentTimeMillis() - downUpTime
                            if (upDownDuration < longPressTimeout) {
                                v.removeCallbacks(longPressRunnable)
                                v.performClick()
                            }
                        } else if (autoAttachedEdge) {
                            // Chooses the side by the raw release X: left of screenCenter sets x
                            // to 0, otherwise x is set to screenWidth.
                            if (event.rawX < screenCenter) {
                                updatePosition(0, mViewParams.y)
                            } else {
                                updatePosition(screenWidth, mViewParams.y)
                            }
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        v.removeCallbacks(longPressRunnable)
                    }
                    else -> {
                    }
                }
                // When canMove is true the subclass listener sees every event after the default
                // handling, but its return value is ignored and the event is always consumed.
                subClassOnTouchListener?.onTouch(v, event)
                return true
            }
        })
    }

    private fun initViewParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mViewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            mViewParams.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        mViewParams.format = PixelFormat.RGBA_8888
        mViewParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        mViewParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        mViewParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        mViewParams.gravity = Gravity.START or Gravity.TOP
    }

    /**
     * The view must be attached, since WindowManager.updateViewLayout throws for a view it does
     * not hold.
     */
    open fun updatePosition(x: Int, y: Int) {
        mViewParams.x = x
        mViewParams.y = y
        mWindowManager?.updateViewLayout(mView, mViewParams)
    }

    fun updatePositionX(x: Int) {
        mViewParams.x = x
        mWindowManager?.updateViewLayout(mView, mViewParams)
    }

    fun updatePositionY(y: Int) {
        mViewParams.y = y
        mWindowManager?.updateViewLayout(mView, mViewParams)
    }

    fun show() {
        show(0, 0)
    }

    /**
     * When already showing only the position changes; otherwise x and y are stored first so the
     * window is added at that spot.
     */
    fun show(x: Int, y: Int) {
        if (mView == null) {
            initView()
        }
        if (isShowing) {
            updatePosition(x, y)
        } else {
            mViewParams.x = x
            mViewParams.y = y
            addViewToWindow()
            // Registration happens even if the add failed for lack of permission, so a later
            // return to the foreground retries the add.
            if (!isListening) {
                isListening = true
                AppFrontDeskStateManager.registerAppFrontDeskStateChangedListener(this)
                lastRotation = currentRotation
                lastLandscape = isLandscape
                (mContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.registerDisplayListener(displayListener, null)
            }
        }
    }

    private fun addViewToWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtils.e("addViewToWindow, canDrawOverlays = " + Settings.canDrawOverlays(mContext))
            if (!Settings.canDrawOverlays(mContext)) {
                isShowing = false;
            } else {
                isShowing = true
                mWindowManager?.addView(mView, mViewParams)
            }
        } else {
            isShowing = true
            mWindowManager?.addView(mView, mViewParams)
        }
    }

    /**
     * Each step is guarded, so a second hide does nothing; afterwards foreground changes no longer
     * re-add the view.
     */
    fun hide() {
        if (isShowing) {
            isShowing = false
            mWindowManager?.removeView(mView)
        }
        if (isListening) {
            isListening = false
            AppFrontDeskStateManager.unregisterAppFrontDeskStateChangedListener(this)
            (mContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.unregisterDisplayListener(displayListener)
        }
    }

    /**
     * Leaves the listeners registered, so the view returns at its stored position on the next
     * foreground event.
     */
    override fun onAppFrontDeskStateChanged(isFrontDesk: Boolean) {
        if (isFrontDesk) {
            if (!isShowing) {
                addViewToWindow()
            }
        } else {
            if (isShowing) {
                isShowing = false
                mWindowManager?.removeView(mView)
            }
        }
    }

    protected open fun createTouchListener(): View.OnTouchListener? {
        return null
    }

}
