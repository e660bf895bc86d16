/*
 * Reads the user's opt-out and do-not-sell choices as booleans through SpUtils under two fixed
 * private keys. Nothing in this object writes them.
 */
package com.wellevex.ad.config

import android.content.Context
import com.wellevex.common.utils.SpUtils

/**
 * 广告配置
 */
object OptOutConfig {

    private const val KEY_OPT_OUT_STATE = "omni_user_opt_out"

    private const val KEY_DO_NOT_SELL_STATE = "omni_user_do_not_sell"

    /**
     * 是否选择 opt out
     */
    @JvmStatic
    fun isOptOut(context: Context?): Boolean {
        return SpUtils.getBoolean(context, KEY_OPT_OUT_STATE)
    }

    /**
     * 是否选择 not sell
     */
    @JvmStatic
    fun isDoNotSell(context: Context?): Boolean {
        return SpUtils.getBoolean(context, KEY_DO_NOT_SELL_STATE)
    }
}
