/*
 * Builds every endpoint URL by appending a fixed path to a base URL taken from EnvApiManager. Each
 * value is a computed getter, so the base is read again on every access and a change to the
 * environment's base URLs shows up on the next read. Most routes sit on omniSdkBaseUrl, while
 * announcement and geo lookups, chat tokens, contact-us and log upload each use their own base.
 */
package com.wellevex.nosdk.net

import com.wellevex.common.env.EnvApiManager

class ApiUrl {
    companion object {
        /**
         * Plain concatenation with no separator handling, so a base URL ending in a slash would
         * give a double slash before the path, as in "//login/init/info".
         */
        @JvmStatic
        val initUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/init/info"

        @JvmStatic
        val guestLoginUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/guest/login"

        @JvmStatic
        val checkWebPayUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/webpay/check"

        @JvmStatic
        val ageInfoUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/query/age"

        @JvmStatic
        val saveAgeInfoUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/save/ageinfo"

        @JvmStatic
        val pinCodeUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/get/pin"

        @JvmStatic
        val customInfoUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/custom/info"

        @JvmStatic
        val accountInfoUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/account/info"

        @JvmStatic
        val saveUserInfoUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/save/userInfo"

        @JvmStatic
        val saveBoxHistoryUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/save/box"

        @JvmStatic
        val authTokenUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/web/authTokenGet"

        @JvmStatic
        val transferAccountUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/transfer/account"

        @JvmStatic
        val transferLoginUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/transfer/login"

        @JvmStatic
        val createTransferCodeUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/transfer/code"

        @JvmStatic
        val authChannelTokenUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/token/auth"

        @JvmStatic
        val tokenLoginUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/notoken/verify"

        @JvmStatic
        val allowSellStateUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/get/allowSell"

        @JvmStatic
        val setAllowSellUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/set/allowSell"

        @JvmStatic
        val mailAllowStateUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/get/allowMail"

        @JvmStatic
        val productListUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/payment/product/list"

        @JvmStatic
        val createOrderUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/payment/create/order"

        @JvmStatic
        val verifyOrderUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/payment/verify/order"

        @JvmStatic
        val subProductListUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/payment/subProduct/list"

        @JvmStatic
        val createSubOrderUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/payment/create/subOrder"

        @JvmStatic
        val verifySubOrderUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/payment/verify/subOrder"

        @JvmStatic
        val lastOrderUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/payment/last/order"

        /**
         * The announcement and geo IP routes use mtcBaseUrl instead of omniSdkBaseUrl.
         */
        @JvmStatic
        val announcementListUrl: String get() = EnvApiManager.mtcBaseUrl + "/anouncement/get/list"

        @JvmStatic
        val geoIpDetailUrl: String get() = EnvApiManager.mtcBaseUrl + "/geo/ip/detail"

        @JvmStatic
        val recommendGamesListUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/recommend/games/list"

        @JvmStatic
        val anrStateUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/anr/switch"

        /**
         * Both chat token routes use chatHttpsBaseUrl.
         */
        @JvmStatic
        val chatAgoraTokenUrl: String get() = EnvApiManager.chatHttpsBaseUrl + "/chat/agora/token"

        @JvmStatic
        val chatYunXinTokenUrl: String get() = EnvApiManager.chatHttpsBaseUrl + "/chat/yunxin/token"

        /**
         * Built on wellevexLoginBaseUrl with a full versioned path, unlike the short omniSdk routes.
         */
        @JvmStatic
        val gameContactUsUrl: String get() = EnvApiManager.wellevexLoginBaseUrl + "/account_v2/public/api/v1/game/contact/us"

        /**
         * Account binding goes back to omniSdkBaseUrl.
         */
        @JvmStatic
        val accountBindUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/login/account/bind"

        /**
         * The deeplink info and match paths below use the same text as the entries in
         * EncryptedApiParser.encryptedApiPaths. The parser uses those entries to decide whether to
         * decrypt a response.
         */
        @JvmStatic
        val awsUploadPreSignUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/deeplink/presign/put"

        @JvmStatic
        val createDeeplinkUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/deeplink/url/create"

        @JvmStatic
        val deeplinkInfoUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/deeplink/url/info"

        @JvmStatic
        val matchDeeplinkInfoUrl: String get() = EnvApiManager.omniSdkBaseUrl + "/deeplink/url/match"

        /**
         * This is the only URL built on omniLogBaseUrl.
         */
        @JvmStatic
        val uploadLogUrl: String get() = EnvApiManager.omniLogBaseUrl + "/gate/upload/log"
    }
}
