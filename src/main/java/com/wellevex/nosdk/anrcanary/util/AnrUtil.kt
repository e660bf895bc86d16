package com.wellevex.nosdk.anrcanary.util

import android.content.Context
import com.wellevex.common.utils.SpUtils

/**
 * The ANR detection switch the server hands out, kept across starts.
 */
object AnrUtil {
    private const val KEY_ANR_SWITCH = "omni_anr_switch"

    @JvmStatic
    fun getAnrSwitchState(context: Context): Boolean {
        return SpUtils.getBoolean(context, KEY_ANR_SWITCH, false)
    }

    @JvmStatic
    fun setAnrSwitchState(context: Context?, open: Boolean) {
        SpUtils.putBoolean(context, KEY_ANR_SWITCH, open)
    }
}
