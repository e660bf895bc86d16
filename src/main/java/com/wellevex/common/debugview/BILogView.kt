/*
 * Adds a row of source filter buttons to the base log view. After the parent sets up the layout,
 * initView finds the button area and seven buttons and makes the area visible. Each button gets a
 * click handler that passes a source tag to the adapter's filterLog, redraws the list and scrolls
 * to its last item. A handler does nothing while isInitedView is false or while there is no
 * adapter.
 */
package com.wellevex.common.debugview

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.wellevex.common.R

/**
 * Log View
 */
class BILogView(private val logType: LogType) : LogView(logType) {

    private var mFunctionArea: LinearLayout? = null
    /**
     * Each field is nullable because findViewById returns null when the layout lacks that id. A
     * missing button simply gets no listener.
     */
    private var mAllButton: Button? = null
    private var mSdkButton: Button? = null
    private var mGameButton: Button? = null
    private var mPushButton: Button? = null
    private var mWebButton: Button? = null
    private var mAdButton: Button? = null
    private var mCPButton: Button? = null

    override fun initView(context: Context) {
        // Must run first so that contentView exists; if it is null, every lookup below yields
        // null.
        super.initView(context)
        mFunctionArea = contentView?.findViewById(R.id.function_area)
        mAllButton = contentView?.findViewById(R.id.function_all)
        mSdkButton = contentView?.findViewById(R.id.function_sdk)
        mGameButton = contentView?.findViewById(R.id.function_game)
        mPushButton = contentView?.findViewById(R.id.function_push)
        mWebButton = contentView?.findViewById(R.id.function_web)
        mAdButton = contentView?.findViewById(R.id.function_ad)
        mCPButton = contentView?.findViewById(R.id.function_crosspromotion)

        mFunctionArea?.visibility = View.VISIBLE

        // The All button passes an empty filter string, while the other buttons pass a BI<...>
        // tag.
        mAllButton?.setOnClickListener {
            if (isInitedView) {
                adapter?.let {
                    it.filterLog("")
                    // Redraws every row, since the filtered list may differ at any position.
                    it.notifyDataSetChanged()
                    // Guards the scroll, because with zero items the last index would be -1.
                    if (it.itemCount > 0) {
                        recyclerView?.scrollToPosition(it.itemCount - 1)
                    }
                }
            }
        }

        // Same steps as the All handler with the tag BI<sdk>. Each source button differs only in
        // its button id and the string passed to filterLog.
        mSdkButton?.setOnClickListener {
            if (isInitedView) {
                adapter?.let {
                    it.filterLog("BI<sdk>")
                    it.notifyDataSetChanged()
                    if (it.itemCount > 0) {
                        recyclerView?.scrollToPosition(it.itemCount - 1)
                    }
                }
            }
        }

        mGameButton?.setOnClickListener {
            if (isInitedView) {
                adapter?.let {
                    it.filterLog("BI<game>")
                    it.notifyDataSetChanged()
                    if (it.itemCount > 0) {
                        recyclerView?.scrollToPosition(it.itemCount - 1)
                    }
                }
            }
        }

        mPushButton?.setOnClickListener {
            if (isInitedView) {
                adapter?.let {
                    it.filterLog("BI<push_sdk>")
                    it.notifyDataSetChanged()
                    if (it.itemCount > 0) {
                        recyclerView?.scrollToPosition(it.itemCount - 1)
                    }
                }
            }
        }

        mWebButton?.setOnClickListener {
            if (isInitedView) {
                adapter?.let {
                    it.filterLog("BI<webview>")
                    it.notifyDataSetChanged()
                    if (it.itemCount > 0) {
                        recyclerView?.scrollToPosition(it.itemCount - 1)
                    }
                }
            }
        }

        mAdButton?.setOnClickListener {
            if (isInitedView) {
                adapter?.let {
                    it.filterLog("BI<wellevex_ads_sdk>")
                    it.notifyDataSetChanged()
                    if (it.itemCount > 0) {
                        recyclerView?.scrollToPosition(it.itemCount - 1)
                    }
                }
            }
        }

        // Last source button. Its id, function_crosspromotion, is the one whose name does not
        // follow its field name.
        mCPButton?.setOnClickListener {
            if (isInitedView) {
                adapter?.let {
                    it.filterLog("BI<cross_promotion_sdk>")
                    it.notifyDataSetChanged()
                    if (it.itemCount > 0) {
                        recyclerView?.scrollToPosition(it.itemCount - 1)
                    }
                }
            }
        }
    }
}
