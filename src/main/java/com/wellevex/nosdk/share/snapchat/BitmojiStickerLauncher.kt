/*
 * Opens the Bitmoji sticker picker screen by packing the search and height options into an
 * explicit Intent for BitmojiStickerPickerActivity, then passing it through launchActivity.
 * Devices below Android 5.0 get a toast and no screen. launchActivity is public and static, so
 * other callers can also use it.
 */
package com.wellevex.nosdk.share.snapchat

import android.content.Context
import android.content.Intent
import android.os.Build
import com.wellevex.common.utils.ToastUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.callback.OnBitmojiSelectedListener
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.view.activity.BitmojiStickerPickerActivity
import com.safedk.android.utils.Logger

/**
 * Bitmoji贴纸选择器启动器
 * 用于启动贴纸选择界面
 */
object BitmojiStickerLauncher {

    var listener : OnBitmojiSelectedListener? = null

    /**
     * 启动贴纸选择器
     * @param context 上下文
     */
    fun launchStickerPicker(
        context: Context,
        showSearchBar: Boolean = false,
        showSearchPills: Boolean = false,
        searchText: String = "",
        viewHeight: Int = -1,
    ) {
        //贴纸只添加到Android 5.0 (API level 21)及以上
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastUtils.showToast(context, LanguageUtils.getString(R.string.n_sdk_snapchat_tips))
            return
        }
        val intent = Intent().apply {
            putExtra("show_search_bar", showSearchBar)
            putExtra("show_search_pills", showSearchPills)
            putExtra("search_text", searchText)
            // With the default of -1, or with 0, no "view_height" extra is put at all, so the
            // activity's own fallback applies.
            if (viewHeight > 0) {
                putExtra("view_height", viewHeight)
            }
            setClass(context, BitmojiStickerPickerActivity::class.java)
        }
        launchActivity(context, intent)
    }

    // Logged wrapper around Context.startActivity
    @JvmStatic
    fun launchActivity(context: Context, intent: Intent?) {
        // The log line is written before the null check, so it appears even when nothing is
        // launched.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        // A null intent is ignored silently rather than passed to startActivity.
        if (null == intent) {
            return
        }
        context.startActivity(intent)
    }
}
