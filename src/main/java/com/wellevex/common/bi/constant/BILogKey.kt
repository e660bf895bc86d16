/*
 * Holds the key names under which BI log fields are written as JSON. The log creator puts values
 * under these constants, so changing a string renames that field in every record built from it.
 */
package com.wellevex.common.bi.constant

class BILogKey {

    companion object {

        const val CLIENT = "client"

        const val PLATFORM = "platform"

        const val OS = "os"

        const val LOG_TIME = "log_time"

        const val TIME_ZONE = "time_zone"

        const val TIMESTAMP = "time_stamp"

        /**
         * createBILog fills this key by joining the log type, the device string, the millisecond
         * time and a hash code.
         */
        const val LOG_CONTENT_UNIQUE_ID = "log_content_uniq_id"

        const val SYSTEM_LANGUAGE = "system_language"

        const val LOG_TYPE = "log_type"

        const val NET_STATUS = "net_status"

        const val COUNTRY = "country"

        const val CLIENT_VERSION = "client_version"

        const val EXTRA_INFO = "extra_info"

        const val GAME_ID = "game_id"

        const val ADVERTISING_ID = "advertising_id"

        const val UDID = "udid"

        const val ANDROID_ID = "android_id"

        const val APPS_FLYER_UID = "afid"

        const val FIREBASE_APP_INSTANCE_ID = "firebase_appinstance_id"

        const val DEVICE_MODEL = "device_model"

        /**
         * The screen size keys have no underscore, unlike most other keys here.
         */
        const val SCREEN_WIDTH = "screenwidth"

        const val SCREEN_HEIGHT = "screenheight"

        const val PACKAGE_NAME = "package"
    }
}
