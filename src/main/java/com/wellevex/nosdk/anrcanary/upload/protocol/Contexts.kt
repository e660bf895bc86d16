/*
 * Groups an event's app, device and OS blocks; each may be null.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

class Contexts {
    var app: AppInfo? = null
    var device: DeviceInfo? = null
    var os: OsInfo? = null
}
