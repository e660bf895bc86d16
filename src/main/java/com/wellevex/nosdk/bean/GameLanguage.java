package com.wellevex.nosdk.bean;

import java.util.Locale;

/**
 * The languages the SDK's screens come in. SYSTEM follows the device.
 */
public enum GameLanguage {
    SYSTEM(null),
    EN(Locale.ENGLISH),
    FRENCH(Locale.FRENCH),
    GERMAN(Locale.GERMAN),
    JAPANESE(Locale.JAPANESE),
    KOREA(Locale.KOREAN),
    PORTUGUESE(new Locale("pt")),
    SPANISH(new Locale("es"));

    private final Locale locale;

    GameLanguage(Locale locale) {
        this.locale = locale;
    }

    /**
     * The locale of a language; SYSTEM (or none) gives the device's locale.
     */
    public static Locale getLocale(GameLanguage language) {
        return isFollowSystem(language) ? Locale.getDefault() : language.locale;
    }

    public static boolean isFollowSystem(GameLanguage language) {
        return language == null || language == SYSTEM;
    }

    public boolean equalsLocal(Locale other) {
        return getLocale(this).getLanguage().equals(other.getLanguage());
    }
}
