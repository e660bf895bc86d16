/*
 * Creates a platform manager by reflection from a fully qualified class name, normally one of the
 * three constants below.
 */
package com.wellevex.ad.platform.protocol

class AdsManagerProtocolFactory {
    companion object {
        @JvmStatic
        fun createAdsManager(name: String): AdsManagerProtocol? {
            // Requires a public no-argument constructor; any failure, including a missing class or
            // a class that does not implement the protocol, is printed and yields null.
            try {
                return Class.forName(name).getConstructor().newInstance() as AdsManagerProtocol
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        const val PLATFORM_MAX          = "com.wellevex.ad.platform.max.MaxAdsManager"
        const val PLATFORM_LEVEL_PLAY   = "com.wellevex.ad.platform.levelplay.LevelPlayAdsManager"
        const val PLATFORM_ADMOB        = "com.wellevex.ad.platform.admob.AdmobAdsManager"
    }
}
