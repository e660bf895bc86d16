/*
 * A selectable login-channel row that inflates its own icon, label, "recent" label and check mark,
 * then optionally reads the icon, label and click interval from XML attributes. Clicks pass
 * through a wrapper that drops any click arriving within the interval after the last accepted one.
 * setSelected shows or hides the check mark, and setEnabled is passed on to the label.
 * refreshTexts resolves the label again from the stored resource id through LanguageUtils and
 * reloads the recent text.
 */
package com.wellevex.nosdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.utils.LanguageUtils

class LoginChannelButton : RelativeLayout {

    /**
     * These stay null until applyAttributes has inflated the layout and found them, and the ?.
     * calls turn the setters into no-ops if an id is missing from the layout.
     */
    private var channelIconView: ImageView? = null
    private var channelTextView: TextView? = null
    /**
     * This is the minimum gap in ms between accepted clicks, also used as the XML default; because
     * the test is a strict >, a click exactly 300 ms after the last accepted one is dropped.
     */
    private var clickIntervalMillisecond = 300

    /**
     * This stays 0 until it is set by setChannelText(Int) or by channel_text_id.
     */
    private var channelTextResId = 0
    private var recentTextView: TextView? = null
    private var checkedIconView: ImageView? = null

    constructor(context: Context) : super(context) {
        // Every constructor calls applyAttributes after super, so each instance inflates its
        // layout exactly once.
        applyAttributes(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        applyAttributes(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        applyAttributes(context, attributeSet)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Only the label gets the enabled flag; the icon, recent label and check mark keep their
        // own state.
        channelTextView?.isEnabled = enabled
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        // A null listener is ignored rather than clearing the current one, so an earlier listener
        // stays attached.
        if (listener != null) {
            super.setOnClickListener(object : OnClickListener {
                // Each wrapper keeps its own timestamp, so after a new setOnClickListener call the
                // first click always passes (lastClickTime is 0).
                private var lastClickTime: Long = 0L

                override fun onClick(v: View?) {
                    LogUtils.d("LoginChannelButton Click. ${channelTextView?.text}")

                    // For example, with an interval of 300 and an accepted click at t=1000, a
                    // click at 1200 gives 200, so it is dropped and lastClickTime stays 1000; a
                    // click at 1301 gives 301 and is accepted.
                    if (System.currentTimeMillis() - lastClickTime > clickIntervalMillisecond) {
                        lastClickTime = System.currentTimeMillis()
                        listener.onClick(v)
                    } else {
                        LogUtils.d("Click miss.")
                    }
                }
            })
        }
    }

    fun setChannelIcon(resId: Int) {
        channelIconView?.setImageResource(resId)
    }

    fun setChannelText(resId: Int) {
        // The id is stored so that refreshTexts can resolve this text again later.
        channelTextResId = resId
        channelTextView?.text = LanguageUtils.getString(resId)
    }

    /**
     * This leaves channelTextResId unchanged, so a later refreshTexts replaces this text with
     * whatever the last stored id resolves to.
     */
    fun setChannelText(channelText: String) {
        channelTextView?.text = channelText
    }

    /**
     * The wrapper reads the field on each click, so the new interval also applies to a listener
     * that is already set.
     */
    fun setClickIntervalMillisecond(clickIntervalMillisecond: Int) {
        this.clickIntervalMillisecond = clickIntervalMillisecond
    }

    fun setRecentTextVisibility(visibility: Boolean) {
        if (visibility) {
            recentTextView?.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the hidden label takes no layout space.
            recentTextView?.visibility = View.GONE
        }
    }

    override fun setSelected(selected: Boolean) {
        // Calling super keeps the view's selected state, and so its background's drawable state,
        // in step with the check mark.
        super.setSelected(selected)
        if (selected) {
            checkedIconView?.visibility = View.VISIBLE
        } else {
            checkedIconView?.visibility = View.GONE
        }
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {

        // With attachToRoot set to true, the inflated views become direct children of this
        // RelativeLayout.
        LayoutInflater.from(context)
            .inflate(R.layout.n_sdk_login_channel_button, this, true)
        setBackgroundResource(R.drawable.n_sdk_bg_login_channel_button)

        // Negative padding on the left, top and right, with 0 at the bottom, lets children reach 2
        // px past those edges.
        val padding = -2
        setPadding(padding, padding, padding, 0)
        isClickable = true

        // These lookups must come after inflation, since before it the ids do not exist among the
        // children.
        channelIconView = findViewById(R.id.iv_channel_icon)
        channelTextView = findViewById(R.id.tv_channel)
        checkedIconView = findViewById(R.id.iv_checked_icon)
        recentTextView = findViewById(R.id.tv_recent)

        if (attrs != null) {
            // The array is recycled at the end, so every read from it must come before that call.
            val array = context.obtainStyledAttributes(attrs, R.styleable.LoginChannelButton)
            channelIconView?.setImageResource(
                array.getResourceId(
                    R.styleable.LoginChannelButton_channel_icon,
                    0
                )
            )
            // An id of 0 makes getText return the channel_text string, so channel_text_id wins
            // when both are set. channelTextResId keeps this id for refreshTexts.
            channelTextResId = array.getResourceId(
                R.styleable.LoginChannelButton_channel_text_id,
                0
            )
            channelTextView?.text = resources.getText(
                channelTextResId, array.getString(R.styleable.LoginChannelButton_channel_text)
            )
            // When the attribute is absent, the value stays 300.
            clickIntervalMillisecond = array.getInt(
                R.styleable.LoginChannelButton_click_interval_millisecond,
                300
            )
            array.recycle()
        }
    }

    fun refreshTexts() {
        // Only an id given through setChannelText(Int) or channel_text_id is used here.
        channelTextView?.text = LanguageUtils.getString(channelTextResId)

        // The recent label is always reloaded from n_sdk_recent, whatever it showed before.
        recentTextView?.text = LanguageUtils.getString(R.string.n_sdk_recent)
    }

}
