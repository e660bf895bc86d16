/*
 * Shows a themed two-button AlertDialog for an Activity. Each button closes the dialog and then
 * runs its own callback.
 */
package com.wellevex.nosdk.utils

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.wellevex.nosdk.R

class DialogUtils {
    companion object {
        /**
         * When cancelable is true, back or a touch outside closes the dialog without calling
         * either callback.
         */
        @JvmStatic
        fun showConfirmDialog(
            activity: Activity, cancelable: Boolean, title: String?, message: String?,
            positiveText: String?, positiveButtonClickListener: () -> Unit,
            negativeText: String?, negativeButtonClickListener: () -> Unit
        ) {
            AlertDialog.Builder(activity, R.style.NosdkTipsDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText) { dialog: DialogInterface, which: Int ->
                    handlePositiveClick(positiveButtonClickListener, dialog, which)
                }
                .setNegativeButton(negativeText) { dialog: DialogInterface, which: Int ->
                    handleNegativeClick(negativeButtonClickListener, dialog, which)
                }
                .setCancelable(cancelable)
                .show()
        }

        private fun handlePositiveClick(
            onClick: () -> Unit,
            dialog: DialogInterface,
            which: Int
        ) {
            // Dismissing first means the callback runs with the dialog already closed, so it can
            // safely show another dialog.
            dialog.dismiss()
            onClick.invoke()
        }

        /**
         * Works like the positive handler: dismiss, then invoke. The button index is passed in but
         * not read.
         */
        private fun handleNegativeClick(
            onClick: () -> Unit,
            dialog: DialogInterface,
            which: Int
        ) {
            dialog.dismiss()
            onClick.invoke()
        }
    }
}
