/*
 * Controls ANR detection by fetching a server switch, storing it through AnrUtil and starting
 * AnrCanary tracing only when the stored switch is on. The callback stores the switch and ends
 * tracing when the switch is off or the request fails, so startAnrDetection acts on whatever value
 * was last stored. The three lifecycle methods forward init, login and app-create flags to
 * AnrCanary.
 */
package com.wellevex.nosdk.crop

import android.content.Context
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.anrcanary.AnrCanary
import com.wellevex.nosdk.anrcanary.util.AnrUtil
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

/**
 * ANR检测控制模块
 * 负责 anr 开关查询、anr 启停等逻辑。
 */
class AnrController {
    private var initialized = false

    /**
     * 请求anr 开关
     */
    fun requestAnrSwitch(context: Context?) {
        if (!initialized) {
            SdkApiRequests.getAnrState(AnrSwitchCallback(context))
            // The flag is set as soon as the request is sent, not when it succeeds, so a failed
            // request is never retried by this instance.
            initialized = true
        }
    }

    fun startAnrDetection(context: Context) {
        if (AnrUtil.getAnrSwitchState(context)) {
            LogUtils.i("open anr detection!")
            AnrCanary.init(context, "1.21.0.1")
            AnrCanary.startTrace(context)
        } else {
            LogUtils.i("close anr detection!")
        }
    }

    fun onSdkInit() {
        AnrCanary.setSdkInit(true)
    }

    fun onSdkLogin() {
        AnrCanary.setSdkLogin(true)
    }

    fun onAppCreate() {
        AnrCanary.setAppCreate(true)
    }

    /**
     * 请求回调
     */
    class AnrSwitchCallback(private val context: Context?) : SdkApiRequests.ResultCallback {
        override fun onSuccess2(json: JSONObject?) {
            if (json != null) {
                // A missing field counts as 0, so only an explicit value of 1 turns detection on.
                val anrSwitch = json.optInt("anrSwitch", 0)
                AnrUtil.setAnrSwitchState(context, anrSwitch == 1)
                if (anrSwitch != 1) {
                    AnrCanary.endTrace(context)
                }
            }
        }

        override fun onFailure(code: Int, msg: String) {
            LogUtils.e("获取anr状态失败：$msg")
            AnrUtil.setAnrSwitchState(context, false)
            AnrCanary.endTrace(context)
        }
    }
}
