package com.wellevex.push.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.wellevex.push.OmniPushSdkManager

/**
 * The app's Firebase messaging service: hands each message and each new token to the push SDK.
 */
class FcmService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        OmniPushSdkManager.handleOnMessageReceived(this, remoteMessage)
    }

    override fun onNewToken(token: String) {
        OmniPushSdkManager.handleOnNewToken(this, token)
    }
}
