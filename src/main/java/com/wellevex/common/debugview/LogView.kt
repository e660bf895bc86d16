/*
 * Shows one log type as a vertical list in the debug panel, buffering logs that arrive before its
 * view exists. Until initView runs, addLog and addLogs only collect into tempLogs. initView then
 * creates the adapter and hands it the buffered logs, after which new logs go straight to the
 * adapter with a full refresh.
 */
package com.wellevex.common.debugview

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.wellevex.common.R
import com.wellevex.common.baseview.BaseDebugView

open class LogView(private val logType: LogType) : BaseDebugView() {
    protected var adapter: LogRecycleViewAdapter? = null
    protected var recyclerView: RecyclerView? = null
    private val tempLogs = ArrayList<String>()

    override fun initView(context: Context) {
        isInitedView = true
        // Inflated without a parent, because the pager adapter attaches contentView to the
        // ViewPager itself in instantiateItem.
        contentView = LayoutInflater.from(context).inflate(R.layout.n_sdk_debug_view, null)
        recyclerView = contentView?.findViewById(R.id.recyclerview)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = LogRecycleViewAdapter(context, logType)
        recyclerView?.adapter = adapter
        // Buffered logs are handed over as one list, so they appear in the order they arrived.
        if (tempLogs.isNotEmpty()) {
            adapter?.addLog(tempLogs)
        }
    }

    override fun addLog(log: String) {
        if (isInitedView) {
            adapter?.addLog(log)
            // Each single log triggers a full list refresh rather than an item insert
            // notification.
            adapter?.notifyDataSetChanged()
        } else {
            tempLogs.add(log)
        }
    }

    override fun addLogs(logs: ArrayList<String>) {
        if (isInitedView) {
            adapter?.addLog(logs)
            adapter?.notifyDataSetChanged()
        } else {
            tempLogs.addAll(logs)
        }
    }
}
