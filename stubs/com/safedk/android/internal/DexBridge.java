/*
 * Stand-in for SafeDK's DexBridge (a build-time instrumentation tool that is not here): the instrumented
 * Application calls it before its own onCreate; there is nothing to prepare here.
 */
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
