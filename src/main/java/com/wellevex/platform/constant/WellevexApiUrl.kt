/*
 * Builds the account service URLs by adding fixed paths to a v1 or v2 prefix under the login base
 * URL from EnvApiManager. The base is read on every call, so a changed environment applies to the
 * next URL built.
 */
package com.wellevex.platform.constant

import com.wellevex.common.env.EnvApiManager

class WellevexApiUrl {

    companion object {

        private fun v1(): String {
            return EnvApiManager.wellevexLoginBaseUrl + "/account_v2/public/api/v1"
        }

        /**
         * Only getLoginEmailUrl uses this prefix; every other URL is built on v1.
         */
        private fun v2(): String {
            return EnvApiManager.wellevexLoginBaseUrl + "/account_v2/public/api/v2"
        }
        @JvmStatic
        fun getInitInfoUrl(): String {
            return v1() + "/account/init/info"
        }
        @JvmStatic
        fun getLoginEmailUrl(): String {
            return v2() + "/account/login/mail"
        }
        @JvmStatic
        fun getRegisterEmailUrl(): String {
            return v1() + "/simple/register/mail"
        }
        @JvmStatic
        fun getSendEmailCodeUrl(): String {
            return v1() + "/simple/reset/prepare"
        }
        @JvmStatic
        fun getCheckEmailCodeUrl(): String {
            return v1() + "/password/reset/check"
        }
        @JvmStatic
        fun getResetPasswordUrl(): String {
            return v1() + "/password/reset/deal"
        }
        @JvmStatic
        fun getSaveAgeInfoUrl(): String {
            return v1() + "/account/age/save"
        }
        @JvmStatic
        fun getContactUsUrl(): String {
            return v1() + "/contact/us"
        }
    }
}
