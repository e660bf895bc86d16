/*
 * Defines the parameter keys that LogEventManger uses to build the event payloads it sends to
 * AppsFlyer, Facebook, Firebase and BI.
 */
package com.wellevex.ad.log

internal class LogEventKey {
    companion object {
        const val TIME = "time"
        const val MATERIAL = "material"
        const val MEDIATION = "mediation"
        const val ADTYPE = "adtype"
        const val PLACEMENT_ID = "placementid"
        const val REAL_PLACEMENT_ID = "realplacementid"
        const val ERROR_CODE = "errorcode"
        const val EXTRA_INFO = "extinfo"
        const val REASON = "reason"
        const val PRECISION = "precision"
        const val REVENUE = "revenue"
        const val CURRENCY = "currency"
        const val STATUS = "status"
        const val INIT_CONDITION_ID = "initconditiontid"
        const val INIT_RESULT_ID = "initresultid"
        const val UDID = "udid"
        const val PLAYER_ID = "playid"
        const val RESPONSE_INFO = "responseInfo"
        const val DURATION = "duration"
        const val AD_CHANNEL = "adchannel"
        const val AD_CHANNEL_DISABLED = "adchanneldisabled"
        const val CURRENCY_CODE = "currencyCode"
        const val SDK_EVENT = "sdkEvent"


        // appsflyer
        const val AF_UDID = "af_udid"
        /**
         * These af_-prefixed keys carry the same fields as UDID, PLAYER_ID, TIME, CURRENCY and
         * REVENUE, but only in the AppsFlyer map that logAdValue builds.
         */
        const val AF_PLAYER_ID = "af_playid"
        const val AF_TIME = "af_time"
        const val AF_CURRENCY = "af_currency"
        const val AF_REVENUE = "af_revenue"


        // 广告表现埋点
        const val AD_VALUE_MEDIATION = "ad_value_mediation"
        /**
         * The three INT keys fill the pre_ad_value BI event in logPreAdValue with the ad unit id,
         * level and configured ad value.
         */
        const val AD_VALUE_INT_ID = "ad_value_int_id"
        const val AD_VALUE_INT_LEVEL = "ad_value_int_level"
        const val AD_VALUE_INT_VALUE = "ad_value_int_value"
        const val AD_TYPE = "ad_type"


        /**
         * In the Firebase ad-value payload, VALUE replaces REVENUE; the ad_impression event also
         * reports its amount under VALUE.
         */
        const val VALUE = "value"
        const val RATING = "rating"

        const val AD_SESSION_ID = "adsessionid"
        const val LAW_REGION = "law_region"
        const val ARM = "arm"
        const val SDK_VERSION = "sdk_version"

        // Firebase PAM 广告收益
        const val INTERSTITIAL_AD_IMPRESSION_VALUE = "PAM_Int_Ad_An_Impression_Value"
        /**
         * These pair with the PAM events in LogEvent; logFirebasePAMAdValue picks the key by ad
         * type, 1 for interstitial and 2 for rewarded.
         */
        const val REWARDED_AD_IMPRESSION_VALUE = "PAM_RV_Ad_An_Impression_Value"


    }
}
