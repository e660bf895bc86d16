/*
 * Reads package name, app label, version name and version code once at construction; the code is
 * kept as a string.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

import android.content.Context
import com.wellevex.common.utils.DeviceUtils

class AppInfo(context: Context) {
    val appIdentifier: String = context.packageName
    val appName: String = context.applicationInfo.loadLabel(context.packageManager).toString()
    val appVersion: String = DeviceUtils.getVersionName(context)
    val appBuild: String = DeviceUtils.getVersionCode(context).toString()
}
