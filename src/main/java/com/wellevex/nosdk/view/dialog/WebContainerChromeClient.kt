/*
 * Routes WebView file-chooser requests to the dialog's fragment, which launches a picker with
 * request code 2003. The WebView's callback is stored in the dialog so the result can be delivered
 * later. onShowFileChooser handles API 21 and later with a multi-Uri callback, and openFileChooser
 * handles older WebViews with a single-Uri callback. Neither path opens anything while its
 * callback slot is already filled. On any exception, each path clears the slot and answers the
 * WebView with null.
 */
package com.wellevex.nosdk.view.dialog

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.wellevex.common.utils.LogUtils

internal class WebContainerChromeClient : WebChromeClient() {
    /**
     * Must be assigned before the WebView asks for a file, or the first access throws.
     */
    lateinit var dialog : WebContainerDialog

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        LogUtils.d("onShowFileChooser")

        if (WebContainerDialog.getFilePathCallback(dialog) != null) {
            LogUtils.d("Choosing file..")
            return true
        }
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                var intent: Intent? = null
                if (fileChooserParams != null) {
                    intent = fileChooserParams.createIntent()
                }
                if (intent != null) {
                    // Stored before the picker starts; while this slot is non-null, later requests
                    // return early.
                    WebContainerDialog.setFilePathCallback(dialog, filePathCallback)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)

                    WebContainerDialog.prepareFileChooser(dialog)

                    WebContainerDialog.getFragment(dialog)?.startActivityForResult(
                        intent,
                        2003)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            WebContainerDialog.setFilePathCallback(dialog, null)
            // Answering null releases the WebView's pending request.
            filePathCallback?.onReceiveValue(null)
        }

        // Returns true even when no intent was created, so the WebView treats the request as
        // handled.
        return true
    }

    // Legacy file chooser entry point used by WebView before API 21
    fun openFileChooser(
        valueCallback: ValueCallback<Uri>?,
        acceptType: String?,
        capture: String?,
    ) {
        LogUtils.d("openFileChooser, acceptType: $acceptType, acpture: $capture")
        if (WebContainerDialog.getUploadMessage(dialog) != null) {
            LogUtils.d("Choosing file..")
            return
        }
        try {
            if (Build.VERSION.SDK_INT < 21) {
                LogUtils.d("The VERSION.SDK_INI is (" + Build.VERSION.SDK_INT + "), create the choose file intent")
                WebContainerDialog.setUploadMessage(dialog, valueCallback)
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Accepts any MIME type; acceptType and capture are only logged.
                intent.type = "*/*"

                WebContainerDialog.prepareFileChooser(dialog)

                WebContainerDialog.getFragment(dialog)?.startActivityForResult(
                    intent,
                    2003)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            WebContainerDialog.setUploadMessage(dialog, null)
            valueCallback?.onReceiveValue(null)
        }
    }
}
