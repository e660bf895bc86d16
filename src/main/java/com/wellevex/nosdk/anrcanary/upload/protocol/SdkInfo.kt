/*
 * Name and version of the reporting SDK, both set by the caller.
 */
package com.wellevex.nosdk.anrcanary.upload.protocol

class SdkInfo(val name: String, val version: String)
