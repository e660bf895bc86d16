/*
 * Turns the manifest's Sentry DSN into an upload endpoint and public key. Any missing host or
 * parse exception yields an empty config instead of an exception, so callers check isValid before
 * sending.
 */
package com.wellevex.nosdk.anrcanary.upload.config

import android.content.Context
import com.wellevex.common.utils.ManifestUtils
import java.net.URI

/**
 * Where ANR reports go: the Sentry project of the manifest's DSN (meta-data io.sentry.dsn,
 * `scheme://key@host/project`), as its envelope endpoint and public key.
 */
class UploadConfig(val url: String, val key: String) {

    /**
     * False for the empty config that any read failure returns.
     */
    fun isValid(): Boolean = url.isNotBlank() && key.isNotBlank()

    companion object {
        private const val DSN = "io.sentry.dsn"

        @JvmStatic
        fun readFromManifest(context: Context): UploadConfig {
            return try {
                val dsn = URI(ManifestUtils.getApplicationMetaDataStringValue(context, DSN))
                val host = dsn.host ?: return UploadConfig("", "")
                val path = dsn.path.trimEnd('/')
                val project = path.substringAfterLast('/')
                val port = if (dsn.port == -1) "" else ":${dsn.port}"
                UploadConfig("${dsn.scheme}://$host$port${path.substringBeforeLast('/')}/api/$project/envelope/",
                    dsn.userInfo?.substringBefore(':') ?: "")
            } catch (e: Exception) {
                UploadConfig("", "")
            }
        }
    }
}
