package com.wellevex.skipbo.extendlib

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SkipBoApplication as Android starts it: the manifest's content providers are created first (Robolectric doesn't
 * create them), then the app's onCreate runs. Tests and the example that start the app use it
 * (`@Config(application = StartedSkipBoApplication::class)`); the others run with a plain Application.
 */
class StartedSkipBoApplication : SkipBoApplication() {
    override fun onCreate() {
        newProcess()
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            (Class.forName(provider.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, provider)
        }
        super.onCreate()
    }

    /**
     * Each start is a new process, but Robolectric keeps a sandbox's classes (and their statics) from one test to the
     * next: lifecycle-process's once-per-process start and the process's activity counts begin again, and the earlier
     * test's process, whose activities are gone, is stopped.
     */
    private fun newProcess() {
        (Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized")
            .apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        val owner = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        val process = owner.lifecycle as LifecycleRegistry
        if (process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }
}
