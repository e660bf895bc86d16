/*
 * Feeds the debug panel's ViewPager with one page per added LogType, keeping two parallel lists:
 * type keys in mPages and page views in mLogViewList at the same index. Pages build their views
 * lazily when first shown, and getLogView lets callers reach a page by its type to push logs into
 * it.
 */
package com.wellevex.common.debugview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.wellevex.common.baseview.BaseDebugView

internal class DebugViewPagerAdapter(private val context: Context) : PagerAdapter() {

    /**
     * Index i here belongs to the type at index i of mPages; both lists only grow, through
     * addPage.
     */
    private val mLogViewList = ArrayList<BaseDebugView>()
    private val mPages = ArrayList<String>()

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * A page's view is built only the first time it is shown. Its contentView serves as the
     * pager's key object, which isViewFromObject matches by equality.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val debugView = mLogViewList[position]
        if (!debugView.isInitedView) {
            debugView.initView(context)
        }
        container.addView(debugView.contentView)
        return debugView.contentView!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val debugView = mLogViewList[position]
        // Only detaches the view; the page and its built content are kept for reuse when the pager
        // shows it again.
        container.removeView(debugView.contentView)
    }

    override fun getCount(): Int {
        return mPages.size
    }

    /**
     * 添加页面
     */
    fun addPage(logType: LogType) {
        // ArrayList.add always returns true, so each call appends a page even for a type already
        // present, and getLogView then finds the first one.
        if (mPages.add(logType.type)) {
            // CHECK_TOOL gets a ToolsView, BI_LOG a BILogView with its filters, and every other type a LogView.
            if (logType == LogType.CHECK_TOOL) {
                mLogViewList.add(ToolsView())
            } else if (logType == LogType.BI_LOG) {
                mLogViewList.add(BILogView(logType))
            } else {
                mLogViewList.add(LogView(logType))
            }
            notifyDataSetChanged()
        }
    }

    fun getLogView(logType: LogType): BaseDebugView? {
        val index = mPages.indexOf(logType.type)
        return if (index < 0) {
            null
        } else {
            mLogViewList[index]
        }
    }


}
