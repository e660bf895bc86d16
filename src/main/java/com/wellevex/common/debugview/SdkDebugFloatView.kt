/*
 * Shows a small round label naming the current environment as a floating view, and toggles a
 * larger DebugView panel when it is tapped. The panel is created lazily, either on the first tap
 * or by the first addLog/addLogs call, and is then reused, so logs sent before any tap are kept.
 * Panel size and position come from the screen's long side, the orientation and, in landscape,
 * whether the screen has a notch. The rotation and orientation callbacks move an open panel to
 * match, and dragging is switched off while the panel is showing.
 */
package com.wellevex.common.debugview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellevex.common.R
import com.wellevex.common.floatview.BaseFloatView
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.NotchUtils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class SdkDebugFloatView(private val mActivity: Activity, private val env: Int) :
    BaseFloatView(mActivity) {

    companion object {
        /**
         * Side length in pixels of the square label, used for both the TextView width and height.
         */
        const val sFloatViewSize = 150
    }

    /**
     * Null until initDebugView runs; after that the same panel is shown, dismissed and fed logs.
     */
    private var mDebugView: DebugView? = null
    /**
     * The longer real screen edge, fixed at construction. Panel size and offsets are fractions of
     * it, e.g. 2400 gives a 1800 panel edge and a 1200 offset.
     */
    private val longSideSize = max(
        DeviceUtils.getRealHeight(mActivity),
        DeviceUtils.getRealWidth(mActivity)
    )

    /**
     * Null means the notch check has not run yet. It runs once, on first need, and the result is
     * cached.
     */
    private var hasNotch: Boolean? = null
    /**
     * Previous rotation. onRotationChanged compares it with the new value to detect a 180° flip,
     * so it is seeded here.
     */
    private var tempRotation: Int? = null

    init {
        // A long press hides the floating label; the timeout is set to 5000.
        setLongPressHideFloatView(true)
        longPressHideFloatViewTimeoutMills = 5000
        tempRotation = currentRotation
    }

    override fun createView(context: Context): View {
        val view = initView(context)
        // The listener is attached after the view is built, because it toggles the panel rather
        // than changing the label.
        addClickEvent(view)
        return view
    }

    private fun initView(context: Context): View {
        val view = TextView(context).apply {
            width = sFloatViewSize
            height = sFloatViewSize
            gravity = Gravity.CENTER
            // Environment values 0 to 3 get fixed labels and any other value gets a fallback
            // label. The label text is also logged below.
            text = when (env) {
                0 -> "正式"
                1 -> "预发"
                2 -> "测试"
                3 -> "QA1"
                else -> "未知"
            }
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.bg_back_circle)
        }
        val omniSdkBaseUrl = EnvApiManager.omniSdkBaseUrl
        val omniLogBaseUrl = EnvApiManager.omniLogBaseUrl
        val wellevexBaseUrl = EnvApiManager.wellevexLoginBaseUrl
        val mtcBaseUrl = EnvApiManager.mtcBaseUrl
        val pushBaseUrl = EnvApiManager.pushBaseUrl
        val chatBaseUrl = EnvApiManager.chatBaseUrl
        val chatHttpsBaseUrl = EnvApiManager.chatHttpsBaseUrl
        val personalDataRequestUrl = EnvApiManager.personalDataRequestUrl
        val specialPersonalDataRequestUrl = EnvApiManager.specialDataRequestUrl
        // One line per endpoint from EnvApiManager, read at view creation, so later changes to
        // those values are not reflected here.
        var value = "OmniSdkBaseUrl = " + omniSdkBaseUrl + "\n" +
                    "OmniLogBaseUrl = " + omniLogBaseUrl + "\n" +
                    "WellevexBaseUrl = " + wellevexBaseUrl + "\n" +
                    "MtcBaseUrl = " + mtcBaseUrl + "\n" +
                    "PushBaseUrl = " + pushBaseUrl + "\n" +
                    "ChatBaseUrl = " + chatBaseUrl + "\n" +
                    "ChatHttpsBaseUrl = " + chatHttpsBaseUrl + "\n" +
                    "PersonalDataRequestUrl = " + personalDataRequestUrl + "\n" +
                    "SpecialPersonalDataRequestUrl = " + specialPersonalDataRequestUrl + "\n" +
                    "env = " + (view.text as String)
        // Both entries use ToolsType ENV_URL and ENV, the keys ToolsView writes into its env_url
        // and env fields.
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.ENV_URL, value)
        DebugViewManager.logIgnoreInit(LogType.CHECK_TOOL, ToolsType.ENV, view.text as String)
        return view
    }

    private fun addClickEvent(view: View) {
        view.setOnClickListener {
            // Lazily creates the panel on the first tap if no log call has already done so.
            if (mDebugView == null) {
                initDebugView()
            }
            mDebugView?.apply {
                // A tap toggles the panel: an open panel is dismissed, a closed one is sized and
                // shown.
                if (isShowing) {
                    dismiss()
                    // 让悬浮窗可拖动的方法
                    canMove = true
                } else {
                    if (isLandscape) {
                        // Landscape uses three quarters of the long side as width and full height,
                        // e.g. 2340 * 3 / 4F = 1755.0, rounded to 1755.
                        width = (longSideSize * 3 / 4F).roundToInt()
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                        if (hasNotch == null) {
                            hasNotch = NotchUtils.hasNotchInScreen(mActivity)
                        }
                        if (hasNotch == true) {
                            val rotation = currentRotation
                            // On notched screens turned to ROTATION_270 the panel sits at x 0.
                            // Every other landscape case uses x at half the long side.
                            if (rotation == Surface.ROTATION_270) {
                                show(0, 0)
                            } else {
                                show(longSideSize / 2, 0)
                            }
                        } else {
                            show(longSideSize / 2, 0)
                        }
                    } else {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = (longSideSize * 3 / 4F).roundToInt()
                        // Portrait uses full width and three quarters of the long side as height,
                        // shown at y half the long side.
                        show(0, longSideSize / 2)
                    }
                    // 关闭悬浮窗可拖动的方法
                    canMove = false
                }
            }
        }
    }

    private fun initDebugView() {
        mDebugView = DebugView(mActivity).apply {
            init()
        }
        mDebugView?.apply {
            // Re-enables dragging whenever the panel is dismissed, not only when the tap toggle
            // closes it.
            setOnDismissListener {
                // 让悬浮窗可拖动的方法
                canMove = true
            }
        }
    }

    override fun onRotationChanged(rotation: Int) {
        super.onRotationChanged(rotation)
        // The old value is read before tempRotation is overwritten, so the flip check compares the
        // previous and current rotation.
        val oldRotation = tempRotation
        tempRotation = rotation
        mDebugView?.apply {
            if (hasNotch == null) {
                hasNotch = NotchUtils.hasNotchInScreen(mActivity)
            }
            // Only notched screens need this, because without a notch the landscape position is
            // the same on both sides.
            if (hasNotch == true) {
                if (isShowing) {
                    if (oldRotation != null) {
                        // Runs only in landscape when the rotation index changes by an even step, i.e. a 180°
                        // flip such as ROTATION_90 (1) to ROTATION_270 (3), diff 2. The panel
                        // keeps its size and only moves to the other side. A diff of 0 also
                        // passes.
                        if (isLandscape && abs(oldRotation - rotation) % 2 == 0) {
                            if (rotation == Surface.ROTATION_270) {
                                updatePosition(0, 0)
                            } else {
                                updatePosition(longSideSize / 2, 0)
                            }
                            // Applies the new position to the panel that is already showing.
                            refreshView()
                        }
                    }
                }
            }
        }
    }

    override fun onOrientationChanged(rotation: Int) {
        super.onOrientationChanged(rotation)
        val debugView = mDebugView
        if (debugView != null && debugView.isShowing) {
            val view = debugView
            // The panel's dimensions were set for the old orientation, so they are swapped. A
            // landscape panel of 1755 by MATCH_PARENT becomes MATCH_PARENT by 1755, the portrait
            // layout.
            val tmp = view.width
            view.width = view.height
            view.height = tmp

            // Repeats the placement rules of the tap handler for the new orientation.
            if (isLandscape) {
                if (hasNotch == null) {
                    hasNotch = NotchUtils.hasNotchInScreen(mActivity)
                }
                if (hasNotch == true) {
                    if (rotation == Surface.ROTATION_270) {
                        debugView.updatePosition(0, 0)
                    } else {
                        debugView.updatePosition(longSideSize / 2, 0)
                    }
                } else {
                    debugView.updatePosition(longSideSize / 2, 0)
                }
            } else {
                debugView.updatePosition(0, longSideSize / 2)
            }
            debugView.refreshView()
        }
    }

    fun addLog(logType: LogType, log: String) {
        // Creating the panel here lets logs sent before the first tap reach it.
        if (mDebugView == null) {
            initDebugView()
        }
        mDebugView?.addLog(logType, log)
    }

    fun addLogs(logType: LogType, logs: ArrayList<String>?) {
        // A null or empty list returns before the panel is created.
        if (logs.isNullOrEmpty()) {
            return
        }
        if (mDebugView == null) {
            initDebugView()
        }
        mDebugView?.addLogs(logType, logs)
    }

    /**
     * Tool entries, such as the ENV and ENV_URL values logged above, are forwarded with their
     * ToolsType.
     */
    fun addLog(logType: LogType, type: ToolsType, content: String?) {
        if (mDebugView == null) {
            initDebugView()
        }
        mDebugView?.addLog(logType, type, content)
    }
}
