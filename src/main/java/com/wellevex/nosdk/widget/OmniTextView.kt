/*
 * A text view that drops repeated clicks by wrapping its click listener, so a click counts only
 * when more than the interval has passed since the last accepted one. The interval defaults to 300
 * ms and can be set through the click_interval_millisecond XML attribute.
 */
package com.wellevex.nosdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.R

class OmniTextView : AppCompatTextView {

    /**
     * The click wrapper reads this on each click; in this class only the XML attribute changes it.
     */
    private var clickIntervalMillisecond = 300

    constructor(context: Context) : super(context) {
        applyAttributes(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        applyAttributes(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) :
            super(context, attributeSet, defStyleAttr) {
        applyAttributes(context, attributeSet)
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        // Passing null is ignored, so it does not remove an earlier listener.
        if (listener != null) {
            super.setOnClickListener(object : OnClickListener {
                private var lastClickTime: Long = 0L

                override fun onClick(v: View?) {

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

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {

        // When the view is built in code, the 300 ms default is kept.
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.OmniTextView)
            clickIntervalMillisecond = array.getInt(
                R.styleable.OmniTextView_click_interval_millisecond,
                300
            )
            array.recycle()
        }

    }

}
