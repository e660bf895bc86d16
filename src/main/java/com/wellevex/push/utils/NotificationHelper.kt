/*
 * Builds and posts one notification from a NotificationParam. It first resolves the channel, small
 * icon and sound, falling back to app or system defaults. It then applies the text, the optional
 * big picture and the optional large icon. On Android 8.0 and later it registers the channel, then
 * posts under the param's notificationId. The same sound URI feeds both the builder and the
 * channel, because on 8.0 and later the channel's sound is the one that plays.
 */
package com.wellevex.push.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.wellevex.common.utils.ResourceUtils
import com.wellevex.push.R
import com.wellevex.push.bean.NotificationParam

internal class NotificationHelper {

    companion object {
        fun showNotification(context: Context, notificationParam: NotificationParam) {
            // 通知渠道ID和名称
            var channelId = context.getString(R.string.default_notification_channel_id)
            // Null or empty param values fall back to the string resources, so a channel id and
            // name are always set.
            if (!TextUtils.isEmpty(notificationParam.pushChannelId)) {
                channelId = notificationParam.pushChannelId
            }
            var channelName = context.getString(R.string.default_notification_channel_name)
            if (!TextUtils.isEmpty(notificationParam.pushChannelName)) {
                channelName = notificationParam.pushChannelName
            }
            // 创建小图标对象
            var smallIcon = ResourceUtils.getDrawableId(context, "omni_fcm_notification_icon")
            // A result of zero or below falls back to the application's own icon taken from its
            // ApplicationInfo.
            if (smallIcon <= 0) {
                smallIcon = context.packageManager
                    .getApplicationInfo(context.packageName, 0).icon
            }
            // 通知声音
            val soundUri: Uri = if (notificationParam.sound.isNotBlank())
                // A non-blank sound is looked up as a raw resource and turned into an
                // android.resource URI; a blank one uses the system's default notification sound.
                Uri.parse("android.resource://${context.packageName}/${ResourceUtils.getResId(context, "raw", notificationParam.sound)}")
            else
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // 创建Notification对象
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(notificationParam.title)
                .setContentText(notificationParam.messageContentText)
                .setAutoCancel(true) // 设置通知自动消失
                .setSound(soundUri) // 设置通知声音
                .setContentIntent(notificationParam.pendingIntent)
                .setPriority(notificationParam.priority)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationParam.messageContentText))

            if (notificationParam.imageFilePath.isNotBlank()) {
                val bitmap = BitmapFactory.decodeFile(notificationParam.imageFilePath)
                // This replaces the BigTextStyle set above, so an image notification loses the
                // expanded long text; bigLargeIcon(null) hides the large icon while expanded.
                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null))
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 创建通知渠道，仅在Android 8.0（API级别26）或更高版本上需要执行此操作
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(channelId, channelName, importance)
                channel.setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                // Creating a channel whose id already exists leaves its sound and importance as
                // they were, so only the first call for a given channelId sets them.
                notificationManager.createNotificationChannel(channel)
            }
            if (notificationParam.largeIconFilePath.isNotBlank()) {
                FcmPushLog.logDebug("Notification large icon filePath = ${notificationParam.largeIconFilePath}")
                val bitmap = BitmapFactory.decodeFile(notificationParam.largeIconFilePath)
                // A file that fails to decode is only logged, and the notification is still shown
                // without a large icon.
                if (bitmap == null) {
                    FcmPushLog.logDebug("Notification large icon file[${notificationParam.largeIconFilePath}] can't decode to the bitmap.")
                } else {
                    notificationBuilder.setLargeIcon(bitmap)
                }
            }
            // 显示通知
            notificationManager.notify(notificationParam.notificationId, notificationBuilder.build())
        }
    }
}
