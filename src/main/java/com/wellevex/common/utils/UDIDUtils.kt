/*
 * Supplies a device identifier, preferring a value cached through SpUtils, then the advertising
 * ID, then a random UUID. getUDID reads the cache and otherwise calls getAdId. getAdId reads its
 * own cache key or calls getAdIdFromGoogleService, which races a 5-second TimerManager timeout
 * against a worker thread. Whatever getUDID settles on is written back under KEY_UDID, and the
 * suspend overload wraps the callback version.
 */
package com.wellevex.common.utils

import android.content.Context
import com.wellevex.common.tool.AdvertisingIdClient
import java.util.UUID
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UDIDUtils {
    companion object {

        private const val KEY_UDID = "udid"
        private const val KEY_ADID = "ad_id"
        /**
         * Created once, when the companion is initialized, so every fallback within one process
         * yields the same value. Once getUDID stores it, later launches return it from the cache.
         */
        private val randomUUID: String = UUID.randomUUID().toString() //sdk 自己生成随机udid

        @JvmStatic
        fun getUDID(context: Context, callback: (String) -> Unit) {
            // A cached all-zero placeholder is replaced by the random UUID without asking for the
            // advertising ID. A blank cache goes to getAdId, and its result is checked against the
            // same placeholders.
            val savedUdid = SpUtils.getString(context, KEY_UDID)
            //过滤异常值
            if (savedUdid != "00000000-0000-0000-0000-000000000000" && savedUdid != "0000-0000") {
                //已经缓存过，则直接返回
                if (savedUdid.isNotBlank()) {
                    callback(savedUdid)
                    return
                }
                getAdId(context) {
                    var adId = it
                    if (adId.isBlank() || "00000000-0000-0000-0000-000000000000" == adId || "0000-0000" == adId) {
                        //google play返回为空 或者异常值， 则使用随机UDID
                        adId = randomUUID
                        LogUtils.d("Sdk create UDID = $adId")
                    } else {
                        LogUtils.d("Get google adId = $adId")
                    }
                    SpUtils.putString(context, KEY_UDID, adId)
                    callback(adId)
                }
            } else {
                //使用随机UDID
                SpUtils.putString(context, KEY_UDID, randomUUID)
                callback(randomUUID)
            }
        }

        @JvmStatic
        fun getAdId(context: Context, callback: (String) -> Unit) {
            val adId = SpUtils.getString(context, KEY_ADID)
            if (adId.isNotBlank()) {
                //已缓存
                callback(adId)
                return
            }
            getAdIdFromGoogleService(context, callback)
        }


        @JvmStatic
        fun getAdIdFromGoogleService(context: Context, callback: (String) -> Unit) {
            var getAdIdFuture: Future<*>? = null
            // The timeout and the worker both call compareAndSet, so only the first to finish
            // invokes callback and the other only logs.
            val hadCallback = AtomicBoolean(false)

            // 设置一个5s的超时计时器， 如过5s内未获取到google adid 则返回空字符串
            val schedule =
                TimerManager.schedule({
                    if (hadCallback.compareAndSet(false, true)) {
                        LogUtils.e("getAdIdFromGoogleService timeout 5s, callback with empty string.")
                        callback("")
                        // getAdIdFuture can still be null if the timer fires before the assignment
                        // below, so a safe call is used. cancel(true) interrupts the worker.
                        getAdIdFuture?.cancel(true)
                    }
                }, 5, TimeUnit.SECONDS)

            getAdIdFuture = ThreadHelper.submitWorkThread {
                var adId = ""
                try {
                    // An exception or a null result becomes the empty string, which getUDID treats
                    // as missing and replaces with the random UUID.
                    adId = AdvertisingIdClient.getGoogleAdId(context) ?: ""
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (!hadCallback.compareAndSet(false, true)){
                    LogUtils.e("getAdIdFromGoogleService had timeout 5s and callback, ignore google adid.")
                    return@submitWorkThread
                }
                LogUtils.d("getAdIdFromGoogleService, normal callback adId = $adId")
                schedule.cancel(true)
                callback(adId)
            }
        }

        /**
         * Suspends until the callback version delivers a value. That value may come from the
         * timer's thread or from the worker.
         */
        @JvmStatic
        suspend fun getUDID(context: Context): String = suspendCoroutine { continuation ->
            getUDID(context) {
                continuation.resume(it)
            }
        }
    }


}
