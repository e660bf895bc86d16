package com.wellevex.skipbo.extendlib

import android.content.ContentProvider
import android.content.pm.PackageManager

/**
 * SkipBoApplication as Android starts it: the manifest's content providers are created first (Robolectric doesn't
 * create them), then the app's onCreate runs. Tests and the example that start the app use it
 * (`@Config(application = StartedSkipBoApplication::class)`); the others run with a plain Application.
 */
class StartedSkipBoApplication : SkipBoApplication() {
    override fun onCreate() {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            (Class.forName(provider.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, provider)
        }
        super.onCreate()
    }
}
