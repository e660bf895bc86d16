/*
 * Starts an optional push SDK by finding its class and static initPushSdk method through
 * reflection and calling it with the GameConfig id, key and debug flag.
 */
package com.wellevex.nosdk.push

import android.app.Application
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.config.GameConfig

object PushManager {
    /**
     * Initializes the optional push SDK via reflection.
     *
     * @param application
     */
    @JvmStatic
    fun startPushSdk(application: Application) {
        try {
            val cls: Class<*> = Class.forName("com.wellevex.push.OmniPushSdkManager")
            val initMethod = cls.getMethod("initPushSdk", Application::class.java, Int::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType)
            LogUtils.e("initMethod = $initMethod")
            // The null receiver works only because initPushSdk is looked up as a static method; a
            // missing class or method, or any exception it throws, is printed and ignored.
            initMethod.invoke(null, application, GameConfig.gameId, GameConfig.gameKey, GameConfig.debug)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
