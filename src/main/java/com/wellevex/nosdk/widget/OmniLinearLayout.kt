/*
 * A LinearLayout that can block its children from getting touches: while disableChildViewClick is
 * true, onInterceptTouchEvent claims every event, so touches go to this layout's own handling
 * instead of any child.
 */
package com.wellevex.nosdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

class OmniLinearLayout : LinearLayout {

    /**
     * This is read on every touch, so a change applies from the next event.
     */
    var disableChildViewClick = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) :
            super(context, attributeSet, defStyleAttr)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (disableChildViewClick) {
            true
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

}
