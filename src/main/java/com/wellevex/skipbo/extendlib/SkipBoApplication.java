/*
 * Application class that installs MultiDex as soon as the base context is attached. On create it
 * runs SafeDK's pre-create hook and then a static method that performs the superclass onCreate and
 * the SDK setup.
 */
package com.wellevex.skipbo.extendlib;

import android.content.Context;
import android.support.multidex.MultiDex;

import androidx.multidex.MultiDexApplication;

import com.wellevex.crosspromotion.CrossPromotionManager;
import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.push.OmniPushSdkManager;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class SkipBoApplication extends MultiDexApplication {

    /**
     * The superclass onCreate runs first, then the Omni SDK, the push SDK and cross-promotion each
     * receive the application, in that order.
     */
    public static void safedk_SkipBoApplication_onCreate_0ae7f2bcd0eb16ec6d8599ee0c29ae3a(SkipBoApplication app) {
        app.super$onCreate();
        OmniSdkApiManager.getInstance().onAppCreate(app);

        //初始化推送sdk
        OmniPushSdkManager.INSTANCE.onAppCreate(app);

        //交叉推广初始化
        CrossPromotionManager.INSTANCE.onApplicationCreate(app);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate, so classes outside the main dex are
        // available during setup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/wellevex/skipbo/extendlib/SkipBoApplication;->onCreate()V");
        // The SafeDK bridge runs before any of the app's own create logic.
        DexBridge.appClassOnCreateBefore(this);
        safedk_SkipBoApplication_onCreate_0ae7f2bcd0eb16ec6d8599ee0c29ae3a(this);
    }

    // lets the static hook above reach the superclass onCreate
    private void super$onCreate() {
        super.onCreate();
    }
}
