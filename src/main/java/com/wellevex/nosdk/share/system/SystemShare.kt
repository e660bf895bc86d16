/*
 * Wraps the text in a plain-text send intent and opens the system chooser, using the title as both
 * subject and chooser heading.
 */
package com.wellevex.nosdk.share.system

import android.app.Activity
import android.content.Intent

/**
 * Shares a text (a link) through the system share sheet.
 */
object SystemShare {
    @JvmStatic
    fun share(activity: Activity, text: String, title: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            // The subject extra is skipped for an empty title, but createChooser below still
            // receives that title.
            if (title.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, title)
        }
        activity.startActivity(Intent.createChooser(intent, title))
    }
}
