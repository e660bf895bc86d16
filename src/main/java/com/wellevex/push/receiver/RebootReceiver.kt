/*
 * Restores saved notification alarms after the device finishes booting: on the boot broadcast it
 * reads every stored notification from the database and hands each one back to AlarmScheduler with
 * a trigger time chosen by whether it repeats.
 */
package com.wellevex.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.wellevex.push.data.database.DatabaseHolder
import com.wellevex.push.manager.AlarmScheduler
import com.wellevex.push.utils.FcmPushLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RebootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (TextUtils.equals(Intent.ACTION_BOOT_COMPLETED, intent?.action)) {
            // 重启广播
            Log.e("FcmPushSdk", "Receiver reboot broadcast. Reset the alarm push.")
            // 恢复数据库中保存的闹钟
            GlobalScope.launch {
                // If the database or its DAO is null the chain yields null and nothing is
                // rescheduled; the query runs in GlobalScope, so onReceive returns without waiting
                // for it.
                val alarmNotifications = DatabaseHolder.database?.notificationDao()?.getAllNotifications()
                alarmNotifications?.forEach { item ->
                    if (item.repeat) {
                        // 重复推送
                        if (item.triggerTimeMillis > System.currentTimeMillis()) {
                            // 该闹钟第一次还没触发，oldTriggerTimeMillis比当前RTC系统时间还大，那直接恢复闹钟
                            FcmPushLog.logDebug("该闹钟第一次还没触发，oldTriggerTimeMillis比当前RTC系统时间还大，那直接恢复闹钟")
                            AlarmScheduler.scheduleAlarm(context, item.notificationId, item.triggerTimeMillis, item.inexact)
                        } else {
                            // 计算下一次触发的延迟时间
                            val delayNextTime = item.repeatTimeMillis - (System.currentTimeMillis() - item.triggerTimeMillis) % item.repeatTimeMillis
                            FcmPushLog.logDebug("该闹钟第一次已经触发了，需要计算接下来的闹钟在什么时候触发, id = ${item.notificationId} 恢复后的闹钟将在 $delayNextTime 毫秒 后触发")
                            // The delay lands on the next whole repeat step counted from the
                            // stored trigger time: with a repeat of 60000 ms and a first trigger
                            // 150000 ms ago, 150000 % 60000 = 30000, so the alarm fires 30000 ms
                            // from now.
                            AlarmScheduler.scheduleAlarm(context, item.notificationId, System.currentTimeMillis() + delayNextTime, item.inexact)
                        }
                    } else {
                        // 一次性推送
                        FcmPushLog.logDebug("恢复一次性闹钟 id = ${item.notificationId}")
                        // One-shot items are passed their stored time unchanged, even when that
                        // time has already passed.
                        AlarmScheduler.scheduleAlarm(context, item.notificationId, item.triggerTimeMillis, item.inexact)
                    }
                }
            }
        }
    }
}
