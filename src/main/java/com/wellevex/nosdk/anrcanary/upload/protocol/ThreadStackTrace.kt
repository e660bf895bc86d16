/*
 * Wraps a stack trace string as the single frame of a list marked as a snapshot; an empty string
 * gives no frames.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

class ThreadStackTrace {
    var frames: MutableList<ThreadStackTrackFrame> = mutableListOf()
    var snapshot: Boolean = true

    constructor(stackTrace: String) {
        if (stackTrace.isNotEmpty()) {
            frames.add(ThreadStackTrackFrame(stackTrace))
        }
    }
}
