/*
 * Builds the parameter maps for analytics events across an ad's lifecycle: SDK init and its
 * result, the game's ad request, the request passed on to the mediation, load and show outcomes,
 * revenue, click, close and reward. Each builder returns a new HashMap with fixed field names and
 * fills absent inputs with "", 0, false or -1. The two init builders take a Mediation argument.
 * All later builders read the shared label stored by setCommonMediation, so that setter must run
 * first or those events report an empty mediation. Revenue is converted from micros by dividing by
 * one million, and -1 marks missing revenue.
 */
package com.wellevex.ad.log

import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdValueData
import com.wellevex.ad.bean.InitParams
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.platform.protocol.UserAdConfigManager
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.ad.utils.DeviceInfoUtils
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

class BIDataUtils {

    companion object {

        /**
         * Label of the current mediation, read by every builder from getGameCallAdRequestData
         * onward. It is empty until setCommonMediation runs, and each call overwrites it, so
         * events built after a switch carry the new label.
         */
        private var mediation:String = ""

        /**
         * 设置当前请求广告的中介平台
         */
        @JvmStatic
        fun setCommonMediation(m: Mediation){
            // Only the label string is kept. The failure builders compare it to
            // Mediation.LEVEL_PLAY.label to decide which error text goes into responseInfo.
            mediation = m.label
        }

        /**
         * Starts a map holding only the given mediation's label. The init builders use it instead
         * of the shared field, so their events name the mediation passed in even before
         * setCommonMediation is called.
         */
        private fun getMediationData(mediation: Mediation): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            map["mediation"] = mediation.label
            return map
        }

        /**
         * 游戏调用SDK初始化（Wellevex SDK内部打点）
         */
        @JvmStatic
        fun getInitData(mediation: Mediation, initParams: InitParams): Map<String, Any> {
            val map = getMediationData(mediation)
            // Maps the content rating to a code: G is 0, PG is 1, T is 2 and MA is 3. Any other
            // string, including an empty one, also becomes 3, so unknown ratings are reported the
            // same as MA. The branch order here is not the numeric order.
            val rating = when (initParams.maxAdContentRating) {
                "G" -> 0
                "T" -> 2
                "PG" -> 1
                "MA" -> 3
                else -> 3
            }
            map["rating"] = rating
            map["law_region"] = initParams.region

            return map
        }

        /**
         * 游戏调用SDK初始化成功/失败（Wellevex SDK内部打点）
         */
        @JvmStatic
        fun getInitResultData(mediation: Mediation, duration: Long, success: Boolean, msg: String = ""): Map<String, Any> {
            val map = getMediationData(mediation)
            // Success is 1 and failure is 0. The reason defaults to an empty string when the
            // caller omits msg.
            map["status"] = if(success) 1 else 0
            map["reason"] = msg

            // These three fields are read from UserAdConfigManager for the given mediation at the
            // moment the result map is built, not at init start.
            map["adchanneldisabled"] = UserAdConfigManager.getDisabledChannelList(mediation)
            map["duration"] = duration
            map["initresultid"] = UserAdConfigManager.getResultGroup(mediation)
            map["initconditiontid"] = UserAdConfigManager.getConditionGroup(mediation)

            //手机上总的内存，换算为GB，保留2位小数
            val phoneTotalMemory = DeviceInfoUtils.getTotalMemorySize()
            // The divisor 1024 * 1024 * 1024.0f is a Float, so the quotient keeps its fraction and
            // is not truncated to whole gigabytes.
            val phoneTotalMemoryGBf = phoneTotalMemory / (1024 * 1024 * 1024.0f)
            // Rounds to two decimals. For example, 6,000,000,000 bytes gives about 5.588 GB; times
            // 100 is 558.8, which rounds to 559, and 559 / 100 is 5.59.
            val phoneTotalMemoryGB = (phoneTotalMemoryGBf * 100).roundToInt() / 100.0f

            map["arm"] = phoneTotalMemoryGB
            map["extinfo"] = ""

            return map
        }

        /**
         * 游戏调用SDK加载广告（Wellevex SDK内部打点）
         */
        @JvmStatic
        fun getGameCallAdRequestData(adType: String, adUnitId: String): Map<String, Any> {

            // The mediation comes from the shared field, and the game's adUnitId is reported as
            // placementid.
            val map = HashMap<String, Any>()
            map["mediation"] = mediation
            map["adtype"] = adType
            map["placementid"] = adUnitId
            map["extinfo"] = ""

            return map
        }

        /**
         * SDK给中介平台请求广告（中介平台内部打点）
         */
        @JvmStatic
        fun getAdRequestInnerData(adType: String, adUnitId: String, realPlacementId: String, sessionId: AdSessionIDManager.AdSessionID?): Map<String, Any> {
            val map = HashMap<String, Any>()
            map["mediation"] = mediation
            map["adtype"] = adType
            map["placementid"] = adUnitId
            map["realplacementid"] = realPlacementId
            // A null session is reported as an empty session id.
            map["adsessionid"] = sessionId?.sessionID ?: ""
            map["extinfo"] = ""

            return map
        }
        /**
         * Use this overload when there is no separate real placement; realplacementid is then the
         * same as adUnitId.
         */
        @JvmStatic
        fun getAdRequestInnerData(adType: String, adUnitId: String, sessionId: AdSessionIDManager.AdSessionID?): Map<String, Any> {
            return getAdRequestInnerData(adType, adUnitId, adUnitId, sessionId)
        }
        /**
         * 广告加载成功（Wellevex SDK内部打点）
         */
        @JvmStatic
        fun getAdLoadSuccessData(adType: String, adData: AdData?): Map<String, Any> {
            val map = HashMap<String, Any>()
            map["status"] = 1
            map["mediation"] = mediation
            // A null adData turns the id, real placement, channel, responseInfo and material
            // fields into empty strings.
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            // Success always reports error code 0.
            map["errorcode"] = 0
            map["responseInfo"] = adData?.currentAdapterResponseInfo ?: ""
            //没有收益数据时上报-1
            map["value"] = if(adData == null || adData.valueMicros == -1L) {
                -1
            }else {
                // Converts micros to currency units, so 1,500,000 micros becomes 1.5f. A null
                // adData or valueMicros of -1 gives the Int -1 instead, so the value's type
                // depends on the branch taken.
                adData.valueMicros / 1000000f
            }

            map["material"] = adData?.responseId ?: ""
            map["extinfo"] = ""

            return map
        }

        /**
         * 广告加载失败（Wellevex SDK内部打点）
         */
        @JvmStatic
        fun getAdLoadFailedData(adType: String, adData: AdData?, adError:WellevexAdError?): Map<String, Any> {
            val map = HashMap<String, Any>()
            map["status"] = 0
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            // A null error also gives code 0, the same code that success reports.
            map["errorcode"] = adError?.code ?: 0
            // For LEVEL_PLAY the error message is reported; for other mediations it is
            // currentResponseInfo. An unset shared label takes the second branch.
            if(mediation == Mediation.LEVEL_PLAY.label) {
                map["responseInfo"] = adError?.message ?: ""
            }else {
                map["responseInfo"] = adError?.currentResponseInfo ?: ""
            }
            // Failure events always report value -1, whatever adData holds.
            map["value"] = -1
            map["material"] = adData?.responseId ?: ""
            map["extinfo"] = ""

            return map
        }

        /**
         * 广告加载成功（中介平台内部打点）
         */
        @JvmStatic
        fun getAdLoadInnerSuccessData(adType: String, adData: AdData?, adSessionID: AdSessionIDManager.AdSessionID?): Map<String, Any> {
            val map = HashMap<String, Any>()
            map["status"] = 1
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            map["errorcode"] = 0
            map["responseInfo"] = adData?.currentAdapterResponseInfo ?: ""
            //没有收益数据时上报-1
            map["value"] = if(adData == null || adData.valueMicros == -1L) {
                -1
            }else {
                adData.valueMicros / 1000000f
            }
            map["material"] = adData?.responseId ?: ""
            // With a session, duration is the milliseconds since the session was created; a
            // session created at 1000 and read at 3500 gives 2500. Without a session, the id is ""
            // and the duration is 0.
            if (adSessionID != null) {
                map["adsessionid"] = adSessionID.sessionID
                map["duration"] = System.currentTimeMillis() - adSessionID.createTime
            }else {
                map["adsessionid"] = ""
                map["duration"] = 0
            }
            map["extinfo"] = ""

            return map
        }

        /**
         * 广告加载失败（中介平台内部打点）
         */
        @JvmStatic
        fun getAdLoadInnerFailedData(adType: String, adData: AdData?, adError: WellevexAdError?, adSessionID: AdSessionIDManager.AdSessionID?): Map<String, Any> {
            val map = HashMap<String, Any>()
            map["status"] = 0
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            map["errorcode"] = adError?.code ?: 0
            // The same LEVEL_PLAY rule as in getAdLoadFailedData decides which error text is
            // reported.
            if(mediation == Mediation.LEVEL_PLAY.label) {
                map["responseInfo"] = adError?.message ?: ""
            }else {
                map["responseInfo"] = adError?.currentResponseInfo ?: ""
            }
            map["value"] = -1
            map["material"] = adData?.responseId?:""

            // Duration is measured the same way as in getAdLoadInnerSuccessData: milliseconds
            // since session creation, or 0 with an empty id when there is no session.
            if (adSessionID != null) {
                map["adsessionid"] = adSessionID.sessionID
                map["duration"] = System.currentTimeMillis() - adSessionID.createTime
            } else {
                map["adsessionid"] = ""
                map["duration"] = 0
            }
            map["extinfo"] = ""

            return map
        }

        /**
         * 广告显示成功（Wellevex SDK内部打点）
         */
        @JvmStatic
        fun getAdShowSuccessData(adType: String, adData: AdData?, adSessionID: AdSessionIDManager.AdSessionID?): MutableMap<String, Any> {
            // The declared MutableMap return type lets callers add keys before the event is
            // logged.
            val map = HashMap<String, Any>()
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            map["status"] = 1
            map["errorcode"] = 0
            map["responseInfo"] = adData?.currentAdapterResponseInfo ?: ""
            // Only the session id is reported here; unlike the inner load events, there is no
            // duration.
            map["adsessionid"] = adSessionID?.sessionID?:""
            //没有收益数据时上报-1
            map["value"] = if(adData == null || adData.valueMicros == -1L) {
                -1
            }else {
                adData.valueMicros / 1000000f
            }
            map["material"] = adData?.responseId?:""
            map["extinfo"] = ""

            return map
        }

        /**
         * 广告显示失败（Wellevex SDK内部打点）
         */
        @JvmStatic
        fun getAdShowFailedData(adType: String, adData: AdData?, adError:WellevexAdError?, adSessionID: AdSessionIDManager.AdSessionID?): Map<String, Any> {
            val map = HashMap<String, Any>()
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            map["status"] = 0
            map["errorcode"] = adError?.code ?: 0
            // The same LEVEL_PLAY rule picks between the error message and currentResponseInfo.
            if(mediation == Mediation.LEVEL_PLAY.label) {
                map["responseInfo"] = adError?.message ?: ""
            }else {
                map["responseInfo"] = adError?.currentResponseInfo ?: ""
            }
            map["adsessionid"] = adSessionID?.sessionID?:""
            map["value"] = -1
            map["material"] = adData?.responseId?:""
            map["extinfo"] = ""

            return map
        }

        /**
         * SDK收到中介的收益（Wellevex SDK内部打点）
         */
        @JvmStatic
        fun getSdkAdValueData(adType: Int, adData:AdData?, adValueData: AdValueData, adSessionID: AdSessionIDManager.AdSessionID?): MutableMap<String, Any> {
            // Unlike the other builders, this one takes the ad type as an Int and reads revenue
            // from adValueData rather than adData.
            val map = HashMap<String, Any>()
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            // Numeric type codes are converted to names through getAdType; unknown codes give an
            // empty string.
            map["adtype"] = getAdType(adType)
            map["currencyCode"] = adValueData.currencyCode
            map["precision"] = adValueData.precisionType
            // Converts micros to units the same way as the load events, with no -1 branch here.
            map["value"] = adValueData.valueMicros / 1000000f
            map["adsessionid"] = adSessionID?.sessionID?:""
            map["extinfo"] = ""

            return map
        }

        /**
         * 广告点击（中介平台内部打点）
         */
        @JvmStatic
        fun getAdClickData(adType: String, adData: AdData?, adSessionID: AdSessionIDManager.AdSessionID?): MutableMap<String, Any> {
            // Click events carry no status, error code, responseInfo or value fields.
            val map = HashMap<String, Any>()
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            map["adsessionid"] = adSessionID?.sessionID?:""
            map["material"] = adData?.responseId?:""
            map["extinfo"] = ""

            return map
        }

        /**
         * 广告关闭（中介平台内部打点）
         */
        @JvmStatic
        fun getAdClosedData(adType: String, adData: AdData?, adSessionID: AdSessionIDManager.AdSessionID?): MutableMap<String, Any> {
            val map = HashMap<String, Any>()
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            // Reports adData's isSdkReissueEvent flag, or false when adData is null.
            map["sdkEvent"] = adData?.isSdkReissueEvent ?: false
            map["adsessionid"] = adSessionID?.sessionID?:""
            map["material"] = adData?.responseId?:""
            map["extinfo"] = ""
            return map
        }

        /**
         * 奖励回调（中介平台内部打点）
         */
        @JvmStatic
        fun getAdWillReward(adType: String, adData: AdData?, adSessionID: AdSessionIDManager.AdSessionID?): MutableMap<String, Any> {
            // Reward events omit the material field that click and close events include.
            val map = HashMap<String, Any>()
            map["mediation"] = mediation
            map["placementid"] = adData?.adUnitId ?: ""
            map["realplacementid"] = adData?.realPlacementId ?: ""
            map["adchannel"] = adData?.mediationAdapterClassName ?: ""
            map["adtype"] = adType
            map["adsessionid"] = adSessionID?.sessionID?:""
            map["extinfo"] = ""

            return map
        }

        @JvmStatic
        fun getAdType(adType: Int): String {
            // 1 maps to interstitial, 2 to rewardvideo and 3 to banner. Every other Int, including
            // 0 and negative values, gives an empty string.
            return when(adType) {
                1 -> "interstitial"
                2 -> "rewardvideo"
                3 -> "banner"
                else -> ""
            }
        }
    }
}
