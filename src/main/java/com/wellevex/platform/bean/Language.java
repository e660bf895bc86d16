/*
 * Maps between a fixed set of selectable app languages and java.util.Locale values. Each constant
 * pairs a numeric code, a display name and a locale, and SYSTEM carries no locale. getLanguage
 * turns a locale into a constant, falling back to SYSTEM, and getLocale turns a constant back into
 * a locale.
 */
package com.wellevex.platform.bean;

import android.text.TextUtils;

import java.util.Locale;

public enum Language {
    SYSTEM(0, "跟随系统", null),
    ZH_CN(1, "简体中文", Locale.CHINA),
    ZH_HK(2, "中国香港", new Locale("zh", "HK")),
    EN(3, "英语", Locale.ENGLISH),
    DUTCH(4, "荷兰语", new Locale("nl")),
    FRENCH(5, "法语", Locale.FRANCE),
    GERMAN(6, "德语", Locale.GERMAN),
    ITALIAN(7, "意大利语", Locale.ITALIAN),
    JAPANESE(8, "日语", Locale.JAPANESE),
    PORTUGUESE(9, "葡萄牙语", new Locale("pt")),
    RUSSIAN(10, "俄语", new Locale("ru")),
    SPANISH(11, "西班牙语", new Locale("es")),
    KOREA(12, "韩语", Locale.KOREA),
    ARABIC(13, "阿拉伯语", new Locale("ar"))
    ;

    private int code;
    private String displayName;//Language name
    private Locale locale;

    Language(int code, String displayName, Locale locale) {
        this.code = code;
        this.displayName = displayName;
        this.locale = locale;
    }

    /**
     * Compares the string forms, so "pt" does not match "pt_BR", and "zh_HK" matches only a locale
     * with that same language and country and no variant.
     */
    private static boolean isSameLocale(Locale l1, Locale l2){
        return TextUtils.equals(l1.toString(), l2.toString());
    }

    public static Language getLanguage(Locale locale) {
        // Constants in these checks are compared by identity, so an equal Locale built with new is
        // a different object and fails them; the other branches compare string forms instead.
        // Example: new Locale("es", "ES") gives "es_ES", not "es", and ends at SYSTEM.
        if (locale == Locale.CHINESE || locale == Locale.CHINA || locale == Locale.SIMPLIFIED_CHINESE) {
            return ZH_CN;
        } else if (isSameLocale(locale, new Locale("zh", "HK"))) {
            return ZH_HK;
        } else if (locale == Locale.ENGLISH) {
            return EN;
        } else if (isSameLocale(locale, new Locale("nl"))) {
            return DUTCH;
        } else if (locale == Locale.FRANCE || locale == Locale.FRENCH) {
            return FRENCH;
        } else if (locale == Locale.GERMAN || locale == Locale.GERMANY) {
            return GERMAN;
        } else if (locale == Locale.ITALIAN) {
            return ITALIAN;
        } else if (locale == Locale.JAPAN || locale == Locale.JAPANESE) {
            return JAPANESE;
        } else if (isSameLocale(locale, new Locale("pt"))) {
            return PORTUGUESE;
        } else if (isSameLocale(locale, new Locale("ru"))) {
            return RUSSIAN;
        } else if (isSameLocale(locale, new Locale("es"))) {
            return SPANISH;
        } else if (isSameLocale(locale, Locale.KOREA)) {
            return KOREA;
        } else if (isSameLocale(locale, new Locale("ar"))) {
            return ARABIC;
        }
        return SYSTEM;
    }

    public String getLang() {
        return displayName;
    }

    /**
     * SYSTEM has a null locale, so it resolves to Locale.getDefault() as read at each call.
     */
    public static Locale getLocale(Language language) {
        if (language.locale != null) {
            return language.locale;
        }
        return Locale.getDefault();
    }
}
