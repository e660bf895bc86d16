/*
 * Tracks whether the app process is in the foreground by observing ProcessLifecycleOwner, and
 * passes each change to registered listeners. ON_START and ON_STOP update isFrontDesk before any
 * listener runs, so listeners that read it see the new value. The observer is added when the
 * object first initializes; from a background thread it is posted to the main thread, and
 * isFrontDesk stays false until that post runs.
 */
package com.wellevex.common.utils

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.JvmStatic

/**
 * 通过ProcessLifecycleOwner来监听程序的前后台切换
 */
object AppFrontDeskStateManager {

    /**
     * CopyOnWriteArraySet iterates over a snapshot, so a listener can unregister itself during its
     * callback. Adding the same listener twice keeps one entry.
     */
    private val listeners: MutableSet<OnAppFrontDeskStateChangedListener> =
        CopyOnWriteArraySet()

    private val lifecycleEventObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                notifyStateChanged(true)
            }
            Lifecycle.Event.ON_STOP -> {
                notifyStateChanged(false)
            }
            else -> {}
        }
    }

    private fun notifyStateChanged(isFrontDesk: Boolean) {
        this.isFrontDesk = isFrontDesk
        for (listener in listeners) {
            listener.onAppFrontDeskStateChanged(isFrontDesk)
        }
    }

    /**
     * 当前是否是前台状态
     */
    @JvmStatic
    var isFrontDesk = false
        private set


    /**
     * Runs after isFrontDesk's initializer. addObserver immediately replays events up to the
     * current lifecycle state, so an app that has already started gets ON_START here and
     * isFrontDesk becomes true.
     */
    init {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleEventObserver)
        }else{
            ThreadHelper.postUIThread {
                ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleEventObserver)
            }
        }
    }



    /**
     * 注册前后台状态监听 注册时立即回调当前状态
     * @param listener
     */
    @JvmStatic
    fun registerAppFrontDeskStateChangedListener(listener: OnAppFrontDeskStateChangedListener) {
        // The listener receives the current state before it joins the set.
        listener.onAppFrontDeskStateChanged(isFrontDesk)
        listeners.add(listener)
    }

    /**
     * 取消前后台状态监听 传null时清空所有监听
     * @param listener
     */
    @JvmStatic
    fun unregisterAppFrontDeskStateChangedListener(listener: OnAppFrontDeskStateChangedListener?) {
        // Passing null removes every listener, including those registered by other callers.
        if (null==listener) {
            listeners.clear()
        } else {
            listeners.remove(listener)
        }
    }

}
