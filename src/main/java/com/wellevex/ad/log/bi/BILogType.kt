package com.wellevex.ad.log.bi

class BILogType {

    /**
     * Each value is an event name string sent upstream. Renaming a constant is harmless, but
     * changing its string changes the event name that gets recorded.
     */
    companion object {

        /**
         * 广告 initialize SDK
         */
        const val INIT = "sdk_requestadinit"

        /**
         * initialize result after receiving the config
         */
        const val INIT_RESULT = "sdk_adinit"

        /**
         * 游戏调用请求广告
         */
        const val GAME_CALL_AD_REQUEST = "sdk_adrequest"

        /**
         * 广告 SDK 内部请求
         */
        const val SDK_AD_REQUEST_INNER = "sdk_adrequestinner"

        /**
         * 广告 SDK 内部请求结果
         */
        const val SDK_AD_LOAD_INNER_RESULT = "sdk_adloadinner"

        /**
         * When SDK triggers via load API
         */
        const val SDK_AD_LOAD_RESULT = "sdk_adload"

        /**
         * 向 mediation 广告 SDK 请求展示广告
         */
        const val SDK_AD_SHOW_RESULT = "sdk_adplay"

        /**
         * 广告播放关闭
         */
        const val SDK_AD_CLOSE = "sdk_adclosed"

        /**
         * 用户点击广告
         */
        const val SDK_AD_CLICK = "sdk_adclick"

        /**
         * 发放奖励
         */
        const val SDK_AD_REWARD = "sdk_adwillreward"

        /**
         * 广告收入
         */
        const val SDK_AD_VALUE = "sdk_advalue"

        /**
         * 广告收入
         */
        const val AD_VALUE = "advalue"

        /**
         * 上报广告收入前的数据
         */
        const val PRE_AD_VALUE = "pre_ad_value"
    }

}
