/*
 * Wraps a Resources instance and an optional game Locale so callers get strings, dimensions and a
 * language code without handling failures. Until setResource is given a non-null value, and
 * whenever a lookup throws, the string getters return "" and getDimensionPixelSize returns 0. The
 * locale falls back to the device default when none is set.
 */
package com.wellevex.common.utils

import android.content.res.Resources
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * 为了在使用的时候防止崩溃 所以把所有的使用都加上了空判和try catch
 */
object MultiLanguageUtils {

    private var resource: Resources? = null

    fun getResource(): Resources? {
        return resource
    }

    // 游戏设置的语言 未设置时使用系统默认
    private var gameLocale: Locale? = null


    @JvmStatic
    fun setResource(resource: Resources?) {
        this.resource = resource
    }

    @JvmStatic
    fun setGameLocale(locale: Locale?) {
        this.gameLocale = locale
    }

    @JvmStatic
    fun getGameLocale(): Locale {
        return this.gameLocale ?: Locale.getDefault()
    }

    @JvmStatic
    fun getGameLang(): String {
        val gameLocale: Locale = getGameLocale() ?: Locale.getDefault()

        // Chinese is split by country: zh_CN gives "zh", while any other zh locale, including one
        // with no country, gives "zh-Hant". Other languages return Locale.language, e.g. "en".
        if (gameLocale.language == "zh") {
            return if (gameLocale.country == "CN") "zh" else "zh-Hant"
        }
        return gameLocale.language
    }



    @JvmStatic
    fun getString(@StringRes id: Int): String{
        var str= ""
        // A failed lookup is caught and printed, and str stays empty.
        try {
           resource?.let {
              it.getString(id)?.let {
                  str=it
              }
           }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return str
    }


    @JvmStatic
    fun getStringByName(name: String, packageName: String): String {
        var str= ""
        try {
            // getIdentifier returns 0 when no such string exists. getString(0) then throws, and
            // the catch turns that into "".
            var id = resource?.getIdentifier(name, "string", packageName) ?: 0
            resource?.let {
                it.getString(id)?.let {
                    str=it
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return str
    }

    @JvmStatic
    fun getDimensionPixelSize(@DimenRes id: Int): Int {
        var dimenSize = 0
        try {
            this.resource?.run {
                   dimenSize= this.getDimensionPixelSize(id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dimenSize
    }

}
