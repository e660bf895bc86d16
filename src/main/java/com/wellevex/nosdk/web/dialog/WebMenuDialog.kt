package com.wellevex.nosdk.web.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.wellevex.nosdk.R

/**
 * The "more" menu of an OmniWeb page: a row of items at the bottom of the screen, each an icon with
 * its name; an item the page turned off shows greyed and takes no tap.
 */
class WebMenuDialog(activity: Activity) : Dialog(activity) {

    class MenuItem(
        val name: String,
        @DrawableRes val icon: Int,
        var isEnabled: Boolean,
        val onClick: (View) -> Unit
    )

    var menuItems: List<MenuItem> = emptyList()
    private var itemContainer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            setPadding(0, 24, 0, 24)
        }
        itemContainer = container
        setContentView(container)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.NosdkBottomInAndOutStyle)
        }
        refresh()
    }

    fun findMenuItem(name: String): MenuItem? = menuItems.firstOrNull { it.name == name }

    /** Puts [item] in the place of the item of the same name. */
    fun replaceMenuItem(item: MenuItem?) {
        if (item == null) return
        menuItems = menuItems.map { if (it.name == item.name) item else it }
    }

    /** Shows the items again, with their current enabled state. */
    fun refresh() {
        val container = itemContainer ?: return
        container.removeAllViews()
        menuItems.forEach { item ->
            val itemView = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isEnabled = item.isEnabled
                tag = item.name
                setOnClickListener { v -> if (item.isEnabled) item.onClick(v) }
            }
            itemView.addView(ImageView(context).apply {
                setImageResource(item.icon)
                isEnabled = item.isEnabled
            })
            itemView.addView(TextView(context).apply {
                text = item.name
                setTextColor(if (item.isEnabled) Color.DKGRAY else Color.LTGRAY)
            })
            container.addView(itemView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
