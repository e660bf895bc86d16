/*
 * Turns an incoming FCM message into game-data delivery and, when it has a notification payload, a
 * system notification. Messages without the "omni-push-sdk" scheme are dropped. "gameData" goes
 * straight to OmniPushSdkManager's listener; if no listener is set, it is stored through SpUtils
 * for later pickup. The notification path builds a NotificationParam and a one-shot PendingIntent
 * on the app's launch intent. It then shows the notification at once or, when there is an image
 * URL, after downloadImageAndNotify fetches the image on a worker thread.
 */
package com.wellevex.push.manager

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import com.bumptech.glide.Glide
import com.google.firebase.messaging.RemoteMessage
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.push.OmniPushSdkManager
import com.wellevex.push.bean.Message
import com.wellevex.push.bean.NotificationParam
import com.wellevex.push.utils.FcmPushLog
import com.wellevex.push.utils.NotificationHelper
import java.io.File

object FcmMessageHandler {

    fun handleMessage(context: Context, remoteMessage: RemoteMessage) {
        FcmPushLog.logDebug("FcmService receive message, data = ${remoteMessage.data}, messageId = ${remoteMessage.messageId}")

        val scheme = remoteMessage.data["scheme"]

        if ("omni-push-sdk" != scheme) {
            Log.e(
                "FcmPushSdk",
                "It's not the omni sdk push, ignored. The scheme is $scheme"
            )
            return
        }

        if ((remoteMessage.data).containsKey("gameData")) {
            val gameDataString = remoteMessage.data["gameData"]
            FcmPushLog.logDebug("gameData=$gameDataString")
            val msg = Message()
            msg.gameData = gameDataString ?: ""
            msg.type = 0
            msg.receiveType = 0
            // callback game data
            val listener = OmniPushSdkManager.onReceiveMessageListener
            if (listener != null) {
                listener.onReceiveMessage(msg)
            } else {
                FcmPushLog.logDebug("Save the game data in cache, wait for set the push sdk listener.")
                // Only one entry is kept under the "gameData" key, so a second message that
                // arrives before a listener is set overwrites the first.
                SpUtils.putString(
                    OmniCommonToolInitProvider.getAppContext(),
                    "gameData",
                    msg.toJson()
                )
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            FcmPushLog.logDebug("imageUrl = ${it.imageUrl}")
            FcmPushLog.logDebug("channel=${it.channelId}")

            FcmPushLog.logDebug("Message Notification Body: ${it.body}")

            val notificationParam = NotificationParam()
            // This id is also the PendingIntent request code below. A null messageId hashes to 0,
            // so all such messages share id 0.
            notificationParam.notificationId = remoteMessage.messageId.hashCode()
            FcmPushLog.logDebug("notificationId = ${notificationParam.notificationId}")
            notificationParam.title = (it.title ?: "").orEmpty()
            notificationParam.messageContentText = (it.body ?: "").orEmpty()
            notificationParam.pushChannelId = it.channelId.orEmpty()

            val packageManager = context.packageManager
            val launchIntent = packageManager?.getLaunchIntentForPackage(context.packageName)
            if (launchIntent == null) {
                Log.e(
                    "FcmPushSdk",
                    "The launch intent for package[" + context.packageName + "] is null."
                )
                // Returning here shows no notification, but any gameData above has already been
                // delivered or cached.
                return
            }

            launchIntent.putExtra("push_type", "push_remote")
            launchIntent.putExtra("scheme", "omni-push-sdk")
            // Every data field is copied as a string extra, so the launched activity sees the same
            // keys the server sent.
            for ((key, value) in remoteMessage.data) {
                launchIntent.putExtra(key, value)
            }

            val extras = launchIntent.extras
            if (extras != null && extras.containsKey("gameData")) {
                // gameData was already handed off above, so it is kept out of the tap intent.
                launchIntent.removeExtra("gameData")
            }

            // FLAG_IMMUTABLE exists only from API 23, hence the version check. FLAG_ONE_SHOT lets
            // the PendingIntent fire only once.
            val flag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
                else PendingIntent.FLAG_ONE_SHOT

            val pendingIntent = PendingIntent.getActivity(
                context,
                notificationParam.notificationId,
                launchIntent,
                flag
            )
            notificationParam.pendingIntent = pendingIntent

            val imageUrlString = it.imageUrl?.toString()

            if (imageUrlString.isNullOrBlank()) {
                NotificationHelper.showNotification(
                    context,
                    notificationParam
                )
            } else {
                // The Glide download blocks until it finishes, so it runs on a worker thread
                // instead of the calling thread.
                ThreadHelper.postWorkThread {
                    downloadImageAndNotify(
                        context,
                        imageUrlString,
                        notificationParam
                    )
                }
            }
        }
    }

    /**
     * Any download failure is printed and swallowed, and the notification is still shown without
     * image paths. When the download succeeds, the big image and the large icon both use the same
     * downloaded file.
     */
    private fun downloadImageAndNotify(
        context: Context,
        imageUrl: String,
        notificationData: NotificationParam
    ) {
        try {
            val file: File = Glide.with(context).downloadOnly().load(imageUrl)
                .submit().get()

            notificationData.imageFilePath = file.path

            notificationData.largeIconFilePath = file.path
        } catch (e: Exception) {
            e.printStackTrace()
        }

        NotificationHelper.showNotification(context, notificationData)
    }
}
