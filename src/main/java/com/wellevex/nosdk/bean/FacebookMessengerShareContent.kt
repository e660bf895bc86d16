package com.wellevex.nosdk.bean

/**
 * What the game shares to Messenger through shareToFbMessenger; the share itself does nothing with it.
 */
class FacebookMessengerShareContent
