/*
 * Process-wide singleton for SDK settings: plain switches and strings are assigned directly by
 * other code, while parsers fill the CMP config, the payment UI config and an ordered list of
 * login channels from JSON. Readers see whatever value was last written, and the collections start
 * empty until initLoginChannels runs.
 */
package com.wellevex.nosdk.config

import com.alibaba.fastjson.JSON
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.bean.ChannelServerConfig
import com.wellevex.nosdk.bean.CmpConfig
import com.wellevex.nosdk.bean.LoginMode
import com.wellevex.nosdk.channel.ChannelType

import java.util.HashSet

import org.json.JSONArray
import org.json.JSONObject

object SdkConfigStore {
    var guestLogoutSwitch: Int = 1
    var group: String = ""
    var deleteSwitch: Int = 0
    var webStoreAuthSwitch: Int = 0
    var serverVersion: String = ""
    var gamesSwitch: Int = 0
    var ageGateItems: List<AgeGateItem>? = null
    var transferAccountSwitch: Int = 0
    var payModeFlag: Int = 0
    var doNotSellSwitch: Int = 0
    var deepLinkSwitch: Int = 0
    var lawRegion: Int = 0
    var cmpConfig: CmpConfig? = null
        private set
    var showMailAllow: Int = 0
    @JvmStatic
    val loginChannels: MutableSet<ChannelType> = HashSet()
    /**
     * Sorted result of initLoginChannels; its being non-empty is what marks the channels as
     * already loaded.
     */
    val channelItems = arrayListOf<ChannelServerConfig>()
    val paymentConfig = PaymentUiConfig()
    var loginMode: LoginMode? = null

    /**
     * Blank input is ignored, and a null parse result keeps the previous cmpConfig.
     */
    fun parseCmpConfig(jsonValue: String?) {
        if (jsonValue.isNullOrBlank()) return
        val parsed = JSON.parseObject(jsonValue, CmpConfig::class.java)
        if (parsed != null) {
            cmpConfig = parsed
        }
    }

    fun initPaymentConfig(json: JSONObject?) {
        paymentConfig.updateFromJson(json)
    }

    /**
     * Null or empty arrays are ignored, and once channelItems holds any entry later calls return
     * early. If no entry maps to a supported channel, channelItems stays empty and a later call
     * parses again. A missing channelID or priority reads as -1.
     */
    public fun initLoginChannels(channels: JSONArray?) {
        if (channels == null || channels.length() == 0) {
            return
        }
        if (channelItems.isNotEmpty()) {
            LogUtils.e("initServerLoginChannelsData pass, the fun had call.")
            return
        }
        val length = channels.length()
        for (index in 0..<length) {
            val json = channels.optJSONObject(index)
            val channelID = json.optInt("channelID", -1)
            val priority = json.optInt("priority", -1)
            val channelType = ChannelType.getChannel(channelID)
            if (channelType == null) {
                LogUtils.d("Json: $json, login channel is not supported.")

            } else {
                // loginChannels is a set, so a repeated channelID adds one type here but two
                // entries to channelItems.
                loginChannels.add(channelType)
                channelItems.add(
                    ChannelServerConfig().also {
                        it.channel = channelType
                        it.serverPriority = priority
                        it.localPriority = ChannelServerConfig.channelPriority(channelType)
                    }
                )
            }

        }
        channelItems.forEach {
            LogUtils.d(it.toString())
        }
        LogUtils.d("After order.")
        // Higher priority first; ties are broken by the second priority value.
        channelItems.sortWith { o1, o2 ->
            if (o2.serverPriority == o1.serverPriority){
                // Example: C (server 7), B (server 5, local 3) and A (server 5, local 1) sort to
                // C, B, A; a missing priority of -1 sorts after any non-negative one.
                o2.localPriority - o1.localPriority
            } else {
                o2.serverPriority - o1.serverPriority
            }
        }
        channelItems.forEach {
            LogUtils.d(it.toString())
        }
    }
}
