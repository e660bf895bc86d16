/*
 * Keeps the log lines of one LogType for a RecyclerView, capped per type, with a
 * substring-filtered copy beside them. Both lists grow and are trimmed together. getItemCount and
 * onBindViewHolder read the filtered list only while filterKey is non-empty. The adapter never
 * calls notify itself, so its owner must.
 */
package com.wellevex.common.debugview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellevex.common.utils.ToastUtils

class LogRecycleViewAdapter(
    private val context: Context,
    private val logType: LogType
) : RecyclerView.Adapter<LogRecycleViewAdapter.VH>() {

    companion object {
        /**
         * Caps on stored lines: 100 for network logs, 200 for BI logs and 500 for every other
         * type.
         */
        const val MAX_NET_LOG_COUNT = 100
        const val MAX_BI_LOG_COUNT = 200
        const val MAX_LOG_COUNT = 500
    }

    private val items = ArrayList<String>()

    private val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager?

    private var filterItems = ArrayList<String>()
    /**
     * Starts empty, and contains("") is true, so with no filter every new line also goes into
     * filterItems.
     */
    private var filterKey: String = ""

    fun addLog(log: String) {
        items.add(log)
        if (log.contains(filterKey)) {
            filterItems.add(log)
        }

        checkLogMax()
    }

    fun addLog(logs: ArrayList<String>) {
        items.addAll(logs)
        logs.forEach {
            if (it.contains(filterKey)) {
                filterItems.add(it)
            }
        }

        checkLogMax()
    }

    /**
     * Drops the oldest lines from the front. For example, a NET_LOG adapter with 99 lines given 3
     * more reaches 102, then loses its 2 oldest.
     */
    private fun checkLogMax() {
        val maxLogLength = maxLogLength()

        while (items.size > maxLogLength) {
            items.removeFirst()
        }

        while (filterItems.size > maxLogLength) {
            filterItems.removeFirst()
        }
    }

    private fun maxLogLength(): Int {
        return when (logType) {
            LogType.NET_LOG -> MAX_NET_LOG_COUNT
            LogType.BI_LOG -> MAX_BI_LOG_COUNT
            else -> MAX_LOG_COUNT
        }
    }

    /**
     * An empty key leaves filterItems as it was, but the count and bind methods then switch back
     * to items.
     */
    fun filterLog(key: String) {
        filterKey = key
        if (filterKey.isNotEmpty()) {
            filterItems = ArrayList(items.filter {
                it.contains(key)
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(TextView(context))

    override fun getItemCount(): Int {
        return if (filterKey.isNotEmpty()) filterItems.size else items.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (filterKey.isNotEmpty()) {
            holder.setText(filterItems[position])
        } else {
            holder.setText(items[position])
        }
    }

    /**
     * Each row is a plain TextView; a long press copies its text to the clipboard and shows a
     * toast.
     */
    inner class VH(private val view: TextView) : RecyclerView.ViewHolder(view) {
        init {
            view.setTextColor(Color.WHITE)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            /*
            long click to copy txt
            */
            view.setOnLongClickListener {
                val data = ClipData.newPlainText("omni-log", view.text)
                clipboardManager?.setPrimaryClip(data)
                ToastUtils.showToast(context, "Log copied!")
                true
            }
        }

        fun setText(text: String) {
            view.text = text
        }
    }

}
