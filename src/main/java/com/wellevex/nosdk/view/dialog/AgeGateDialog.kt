/*
 * Shows a full-screen dialog that lists one age option per entry in `items` and hands the chosen
 * entry to the caller. `onCreate` inflates the layout and sizes the window. `initView` then wires
 * the title, tips and confirm button and finds the selector container. `buildSelectors` fills that
 * container with one `AgeSelector` per item, all in a single `SelectorGroup`. Selecting an option
 * stores its index and reports it through `SelectListener`. Confirming with a selection closes the
 * dialog and passes the matching item to `ConfirmListener`.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.NotchUtils
import com.wellevex.common.utils.ToastUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.widget.selector.AgeSelector
import com.wellevex.nosdk.widget.selector.SelectorGroup

/**
 * 孩童年龄输入框
 */
class AgeGateDialog(private val activity: Activity, private val items: List<AgeGateItem>?) :
    BaseDialog(activity, R.style.NosdkAgeGateDialog) {
    /**
     * -1 means nothing is selected yet. The confirm button refuses to close while this is -1, and
     * the selection callback in `buildSelectors` overwrites it with the tapped item's position in
     * `items`.
     */
    private var selectedIndex: Int = -1
    private var selectorContainer: LinearLayout? = null
    private var selectListener: SelectListener? = null
    private var confirmListener: ConfirmListener? = null

    /**
     * `BaseDialog` reads this flag in `show` and `onWindowFocusChanged` to hide the system bars.
     */
    init {
        enableHideSystemUI = true
    }

    fun interface SelectListener {
        fun onSelect(selectedIndex: Int, ageGateItem: AgeGateItem?)
    }

    fun interface ConfirmListener {
        fun onConfirm(results: AgeGateItem)
    }

    fun setSelectListener(listener: SelectListener) {
        selectListener = listener
    }


    /**
     * The plain Kotlin function is wrapped in `ConfirmListenerAdapter` so it can be kept as a
     * `ConfirmListener`. Each call replaces the previous listener.
     */
    fun setOnConfirmListener(listener: Function1<AgeGateItem, Unit>) {
        confirmListener = ConfirmListenerAdapter(listener)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = LayoutInflater.from(context).inflate(R.layout.n_sdk_dialog_age_gate, null)
        // The content gets a top margin equal to the status bar height only in portrait on a
        // screen that has a notch. In landscape, or on a screen without a notch, it fills the
        // whole window.
        val layoutParams = if (DeviceUtils.isLandscape(activity) || !NotchUtils.hasNotchInScreen(
                activity
            )
        ) {
            ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                topMargin = DeviceUtils.getStatusBarHeight(context)
            }
        }

        setContentView(contentView, layoutParams)

        // The window itself is also stretched to match its parent and given the bottom-in/out
        // animation style.
        val lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.windowAnimations = R.style.NosdkBottomInAndOutStyle
        window?.attributes = lp

        window?.setBackgroundDrawableResource(android.R.color.white)

        // `initView` must run before `buildSelectors` because it assigns `selectorContainer`. In
        // the other order the container is still null, and `addView` is skipped without any error.
        initView()
        buildSelectors()

        WindowUtils.hideSystemUI(window)
    }

    private fun buildSelectors() {
        val group = SelectorGroup().apply {
            setMode(1)
            // The selector key is the tag set in the loop below, which is the item's index as a
            // string, so `toInt` recovers the position in `items`. For example, tapping the third
            // row gives key "2", so `selectedIndex` becomes 2 and `items[2]` is reported.
            setSelectionListener { groupTag, selectorKey, selected ->
                val selectionIndex = selectorKey.toInt()
                selectedIndex = selectionIndex
                selectListener?.onSelect(selectionIndex, items?.get(selectionIndex))
            }
        }


        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The margins are raw pixel values, not dp. Landscape spaces the selectors with a right
        // margin and portrait with a bottom margin.
        if (DeviceUtils.isLandscape(context)) {
            params.rightMargin = 16
        } else {
            params.bottomMargin = 15
        }

        // A null `items` list produces no selectors. Every selector joins the same group under the
        // "single" tag, and each one shares the same `params` instance.
        items?.forEachIndexed { index, ageVal ->
            val selector = AgeSelector(context)
            selector.setLabel(ageVal.age)
            selector.selectorTag = index.toString()
            selector.bindGroup("single", group)

            selectorContainer?.addView(selector, params)
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_title).apply {
            text = getString(R.string.n_sdk_age_title)
        }

        findViewById<TextView>(R.id.tv_tips).apply {
            text = getString(R.string.n_sdk_age_tips)
        }
        selectorContainer = findViewById(R.id.line_selector_container)

        findViewById<Button>(R.id.btn_confirm).apply {
            text = getString(R.string.n_sdk_btn_confirm)
            setOnClickListener {
                // With no selection, the dialog only shows a hint toast and stays open.
                if (selectedIndex == -1) {
                    ToastUtils.showToast(
                        this@AgeGateDialog.context,
                        getString(R.string.n_sdk_tap_age_row_tips)
                    )
                    return@setOnClickListener
                }
                // The dialog is dismissed before the listener runs. If `items` is null, the dialog
                // still closes but no item is delivered.
                dismiss()
                items?.get(selectedIndex)?.let { it ->
                    confirmListener?.onConfirm(it)
                }
            }
        }
    }

    /**
     * Adapts a Kotlin function type to the `ConfirmListener` interface by forwarding each result
     * to it.
     */
    internal class ConfirmListenerAdapter(private val listener: Function1<AgeGateItem, Unit>) :
        ConfirmListener {
        override fun onConfirm(result: AgeGateItem) {
            listener(result)
        }
    }

}
