/*
 * Shows a floating overlay window with one log page per LogType in a ViewPager, kept in step with
 * a RadioGroup of tabs, plus a DebugViewMask shown alongside it. init() must run once before
 * anything else, because it inflates contentView, adds the pages and builds the window
 * LayoutParams. show(), refreshView() and removeDebugView() hand the shared mContentViewParams to
 * the WindowManager. Logs reach a page through the adapter's getLogView. The window closes when
 * the app leaves the foreground or the mask is dismissed.
 */
package com.wellevex.common.debugview

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.wellevex.common.R
import com.wellevex.common.utils.AppFrontDeskStateManager
import com.wellevex.common.utils.OnAppFrontDeskStateChangedListener

class DebugView(private val mContext: Activity) : OnAppFrontDeskStateChangedListener {

    /**
     * Pages are added in initViewPager; until then getLogView has nothing to return, so the addLog
     * calls are dropped.
     */
    private val mViewPagerAdapter = DebugViewPagerAdapter(mContext.applicationContext)
    private lateinit var mViewPager: ViewPager

    lateinit var contentView: View

    /**
     * Shared by show, refreshView, width, height and updatePosition; edits reach the screen only
     * when show or refreshView passes them to the WindowManager.
     */
    private val mContentViewParams = WindowManager.LayoutParams()

    private var mRadioGroup: RadioGroup? = null

    private val debugViewMask = DebugViewMask(mContext)

    var isShowing = false
        private set

    private var onDismissListener: (() -> Unit)? = null

    fun init() {
        contentView = LayoutInflater.from(mContext).inflate(R.layout.n_sdk_dialog_debug_view, null)

        initRadioGroup()
        initViewPager()
        initLayoutParams()

        AppFrontDeskStateManager.registerAppFrontDeskStateChangedListener(this)

        // 遮罩层关闭时一并移除调试窗口
        debugViewMask.setOnDismissListener {
            // Guarded so the window is removed only while it is attached; the outer listener runs
            // either way.
            if (isShowing) {
                removeDebugView()
            }
            onDismissListener?.invoke()
        }
    }

    private fun initRadioGroup() {
        mRadioGroup = contentView.findViewById(R.id.radiogroup)
        // The page is chosen by logType.ordinal, so LogType ordinals must match the order in which
        // initViewPager adds pages; any unknown id falls back to CHECK_TOOL.
        mRadioGroup?.setOnCheckedChangeListener { _, checkedId ->
            val logType = when (checkedId) {
                R.id.radio_normal -> LogType.NORMAL_LOG
                R.id.radio_net -> LogType.NET_LOG
                R.id.radio_bi -> LogType.BI_LOG
                else -> LogType.CHECK_TOOL
            }
            mViewPager.currentItem = logType.ordinal
            mViewPagerAdapter.notifyDataSetChanged()
        }
    }

    private fun initViewPager() {
        mViewPager = contentView.findViewById(R.id.viewpager)

        mViewPager.adapter = mViewPagerAdapter
        mViewPager.currentItem = 0
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Reverse mapping from page index to tab, so swiping and tapping keep both widgets on
            // the same log type; any index past 2 selects the tool tab.
            override fun onPageSelected(position: Int) {
                mRadioGroup?.check(when (position) {
                    0 -> R.id.radio_normal
                    1 -> R.id.radio_net
                    2 -> R.id.radio_bi
                    else -> R.id.radio_tool
                })
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // This order defines the page indices that both listeners rely on.
        mViewPagerAdapter.addPage(LogType.NORMAL_LOG)
        mViewPagerAdapter.addPage(LogType.NET_LOG)
        mViewPagerAdapter.addPage(LogType.BI_LOG)
        mViewPagerAdapter.addPage(LogType.CHECK_TOOL)
    }

    private fun initLayoutParams() {

        // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContentViewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            mContentViewParams.type = WindowManager.LayoutParams.TYPE_PHONE
        }

        mContentViewParams.gravity = Gravity.START or Gravity.TOP
        // NOT_FOCUSABLE leaves key input with the app below; NOT_TOUCH_MODAL passes touches
        // outside the window to the windows behind it.
        mContentViewParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
    }

    fun addLog(logType: LogType, log: String) {
        mViewPagerAdapter.getLogView(logType)?.addLog(log)
    }

    fun addLogs(logType: LogType, logs: ArrayList<String>) {
        if (logs.isEmpty()) return
        mViewPagerAdapter.getLogView(logType)?.addLogs(logs)
    }

    fun addLog(logType: LogType, type: ToolsType, content: String?) {
        mViewPagerAdapter.getLogView(logType)?.addLog(type, content)
    }

    /**
     * Removes the window first; if the mask then reports its dismissal, isShowing is already false
     * and the removal is not repeated.
     */
    fun dismiss() {
        removeDebugView()
        debugViewMask.dismiss()
    }

    private fun removeDebugView() {
        (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.removeView(contentView)
        isShowing = false
    }

    /**
     * The mask is shown before the content window is added at the given offset from the top-left
     * corner.
     */
    fun show(x: Int, y: Int) {
        debugViewMask.show()

        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

        mContentViewParams.x = x
        mContentViewParams.y = y
        wm?.addView(contentView, mContentViewParams)

        isShowing = true
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    /**
     * Stored only; takes effect on the next show or refreshView.
     */
    var height: Int
        get() = mContentViewParams.height
        set(value) { mContentViewParams.height = value }

    var width: Int
        get() = mContentViewParams.width
        set(value) { mContentViewParams.width = value }

    /**
     * Only updates the params; call refreshView to move a window that is already showing.
     */
    fun updatePosition(x: Int, y: Int) {
        mContentViewParams.x = x
        mContentViewParams.y = y
    }

    fun refreshView() {
        if (isShowing) {
            val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
            wm?.updateViewLayout(contentView, mContentViewParams)
        }
    }

    /**
     * Closes the overlay as soon as the app goes to the background, only if it is showing.
     */
    override fun onAppFrontDeskStateChanged(isFrontDesk: Boolean) {
        if (isShowing && !isFrontDesk) {
            dismiss()
        }
    }

}
