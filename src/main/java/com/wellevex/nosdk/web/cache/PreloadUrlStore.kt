package com.wellevex.nosdk.web.cache

import android.content.Context

/**
 * Remembers, per page (the MD5 of its URL without query), the config URL its resources were preloaded
 * from, so that opening the page again checks that config for an update.
 */
object PreloadUrlStore {
    private const val PREFS = "omni_web_preload_urls"

    @JvmStatic
    fun savePreloadUrl(context: Context, md5WebUrl: String, configUrl: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(md5WebUrl, configUrl).apply()
    }

    @JvmStatic
    fun getConfigUrl(context: Context, md5WebUrl: String): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(md5WebUrl, null)
    }
}
