/*
 * Name is fixed to Android; kernelVersion is the JVM os.version property and may be null.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

import android.os.Build

class OsInfo {
    val name: String = "Android"
    val version: String = Build.VERSION.RELEASE
    val build: String = Build.DISPLAY
    val kernelVersion: String? = System.getProperty("os.version")
}
