/*
 * Keeps one process-wide Resources object matching the chosen game language, passes it to
 * MultiLanguageUtils, and serves getString and getDimensionSize from it. initLanguage runs only
 * once and takes the language from the game config, or from the saved user setting if the config
 * has none. setLanguage can be called again to switch. The static language and locale fields
 * record the last applied choice so that a repeated call can be skipped.
 */
package com.wellevex.nosdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.MultiLanguageUtils;
import com.wellevex.nosdk.bean.GameLanguage;
import com.wellevex.nosdk.config.GameConfig;
import com.wellevex.nosdk.data.UserDataStore;

import java.util.Locale;

public class LanguageUtils {

    private static Resources resources;
    private static GameLanguage language;
    private static Locale locale;

    public static void initLanguage(Context common) {
        if (resources != null) {
            // 已经设置过了
            return;
        }

        GameConfig config = GameConfig.INSTANCE;
        GameLanguage language = config.getGameLanguage();
        if (language == null) {
            // The saved setting is written back into the config so both hold the same language.
            language = UserDataStore.getInstance().getGameLanguage();
            config.setGameLanguage(language);
        }
        setLanguage(common, language);
    }

    public static int getDimensionSize(int id) {
        try {
            // Before any language is set, resources is null and the caught exception makes this
            // return 0. getString likewise returns an empty string.
            return resources.getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getString(int stringResId) {
        try {
            return resources.getString(stringResId);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setLanguage(Context common, GameLanguage gameLanguage) {
        Locale systemCurrent = Locale.getDefault();
        // The call is skipped when the same language is already applied. SYSTEM is the exception:
        // it is applied again whenever the current default Locale is not the same object recorded
        // at the last switch, so a system language change is picked up.
        if (language == gameLanguage) {
            boolean pass = (gameLanguage != GameLanguage.SYSTEM) || (locale == systemCurrent);
            if (pass) {
                LogUtils.e("ResourceUtils#setLocal pass. The language had set." + gameLanguage);
                return;
            }
        }
        LogUtils.d("ResourceUtils#setLocal, locale = " + systemCurrent + ", updateLanguage = " + GameLanguage.getLocale(gameLanguage));
        // When the target matches the system locale, the application's own resources are used as
        // they are. Otherwise a configuration context built with the target locale supplies the
        // localized resources.
        if (gameLanguage.equalsLocal(systemCurrent)) {
            LogUtils.d("ResourceUtils#setLocal update. use context's resource.");
            resources = common.getApplicationContext().getResources();
            MultiLanguageUtils.setResource(resources);
            // A follow-system language passes a null game locale onward instead of a fixed one.
            if (GameLanguage.isFollowSystem(gameLanguage)) {
                MultiLanguageUtils.setGameLocale(null);
            } else {
                MultiLanguageUtils.setGameLocale(GameLanguage.getLocale(gameLanguage));
            }
            language = gameLanguage;
            // The system default is recorded here, not the game locale, because the skip check
            // compares against it.
            locale = systemCurrent;
        } else {
            LogUtils.d("ResourceUtils#setLocal update. use createConfigurationContext's resource");
            Resources resources = common.getResources();

            // Copying the current configuration means only the locale changes.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(GameLanguage.getLocale(gameLanguage));
            LanguageUtils.resources = common.createConfigurationContext(configuration).getResources();
            MultiLanguageUtils.setResource(LanguageUtils.resources);
            if (GameLanguage.isFollowSystem(gameLanguage)) {
                MultiLanguageUtils.setGameLocale(null);
            } else {
                MultiLanguageUtils.setGameLocale(GameLanguage.getLocale(gameLanguage));
            }
            language = gameLanguage;
            locale = systemCurrent;
        }
    }
}
