/*
 * Holds three string settings taken from manifest meta-data; they are readable anywhere but can be
 * set only through loadFromBundle, which GameConfig.init calls.
 */
package com.wellevex.nosdk.config

import android.os.Bundle

class ManifestConfig {

    var googleWebClientID: String = ""
        private set

    var omniSdkDeepLinkScheme: String = ""
        private set

    //Apps Flyer Dev key
    var appsFlyerDevKey: String = ""
        private set

    /**
     * A null bundle or a missing key gives an empty string for that field, so every field is
     * non-null after loading.
     */
    fun loadFromBundle(bundle: Bundle?) {
        googleWebClientID = bundle?.getString("com.wellevex.nosdk.google.WEB_CLIENT_ID") ?: ""
        omniSdkDeepLinkScheme = bundle?.getString("com.wellevex.nosdk.DEEP_LINK_SCHEME") ?: ""
        appsFlyerDevKey = bundle?.getString("com.wellevex.nosdk.APPS_FLYER_DEV_KEY") ?: ""
    }

    override fun toString(): String {
        return "ManifestConfig(googleWebClientID='$googleWebClientID', omniSdkDeepLinkScheme='$omniSdkDeepLinkScheme', appsFlyerDevKey='$appsFlyerDevKey')"
    }

}
