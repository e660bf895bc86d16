package com.wellevex.nosdk.anrcanary.upload.protocol

/**
 * One thread of the ANR; its stack text goes into the stack trace as it is.
 */
class ThreadInfo(val name: String, val priority: Int, val id: Int, val state: String, info: String) {
    val stacktrace: ThreadStackTrace = ThreadStackTrace(info)
}
