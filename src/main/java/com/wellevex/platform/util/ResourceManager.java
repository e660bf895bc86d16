package com.wellevex.platform.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.StringRes;

import com.wellevex.common.provider.OmniCommonToolInitProvider;
import com.wellevex.common.utils.MultiLanguageUtils;

import java.util.Locale;

/**
 * Strings of the platform screens in the game's language: the resources that the SDK's language
 * setting shares through MultiLanguageUtils, else the application's resources for the game locale.
 * Needs only the application context, so it is ready before any activity attaches.
 */
public class ResourceManager {

    private static volatile ResourceManager instance;

    private Context context;
    private Locale locale;
    private Resources resources;

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        if (instance == null) {
            synchronized (ResourceManager.class) {
                if (instance == null) {
                    instance = new ResourceManager();
                }
            }
        }
        return instance;
    }

    public String getString(@StringRes int resId) {
        return getResources().getString(resId);
    }

    private synchronized Resources getResources() {
        Resources shared = MultiLanguageUtils.INSTANCE.getResource();
        if (shared != null) {
            return shared;
        }
        Context app = OmniCommonToolInitProvider.getAppContext();
        Locale gameLocale = MultiLanguageUtils.getGameLocale();
        if (resources == null || app != context || !gameLocale.equals(locale)) {
            Configuration configuration = new Configuration(app.getResources().getConfiguration());
            configuration.setLocale(gameLocale);
            resources = app.createConfigurationContext(configuration).getResources();
            context = app;
            locale = gameLocale;
        }
        return resources;
    }
}
