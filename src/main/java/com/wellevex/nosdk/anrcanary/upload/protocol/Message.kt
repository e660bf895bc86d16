/*
 * The event's message text, formatted and raw; both may stay null.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

class Message {
    var formatted: String? = null
    var message: String? = null
}
