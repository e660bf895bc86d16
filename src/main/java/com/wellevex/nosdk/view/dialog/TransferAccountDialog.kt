/*
 * Shows a dialog where the user enters an account transfer code and starts the transfer. The
 * confirm button trims the code and rejects blank input locally. Otherwise it shows a spinner and
 * passes the code to AppTransferManager.transferAccount, together with a TransferCallback that
 * holds both the code and this dialog. On success the dialog closes, and a non-cancelable alert
 * runs the host callback and then notifies the manager. On failure the spinner hides, a toast
 * appears, and the dialog stays open so the user can try again. Analytics events are logged for
 * the attempt, the success and each failure.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.wellevex.common.utils.ToastUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.manager.AppTransferManager

class TransferAccountDialog(
    mContext: Activity,
    private val transferAccountSuccess: (() -> Unit)
) : BaseDialog(mContext) {

    /**
     * Kept as a field so that TransferCallback can reach it as dialog.activity when it shows
     * failure toasts.
     */
    private val activity: Activity = mContext

    private lateinit var closeView: View
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView
    private lateinit var codeInput: EditText
    private lateinit var migrateButton: Button

    /**
     * Created on the first confirm and reused afterwards, because hideLoading only dismisses it
     * and never clears the reference.
     */
    private var loadingDialog: LoadingDialog? = null

    init {
        // Tapping outside the dialog does not close it, so the close icon is the dialog's own way
        // out.
        setCanceledOnTouchOutside(false)
        isBackgroundTransparent = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be called before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.n_sdk_dialog_transfer_account)
        initView()
    }

    private fun initView() {
        closeView = findViewById(R.id.iv_close)
        closeView.setOnClickListener(::onCloseClick)

        titleView = findViewById(R.id.tv_title)
        titleView.text = getString(R.string.n_sdk_transfer_account)

        contentView = findViewById(R.id.tv_content)
        val content1 = getString(R.string.n_sdk_transfer_account_content_1)
        val content2 = getString(R.string.n_sdk_transfer_account_content_2)
        val content = content1 + content2
        val ss = SpannableString(content)
        // The second part of the text is shown in bold
        ss.setSpan(StyleSpan(Typeface.BOLD), content1.length, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        contentView.text = ss

        codeInput = findViewById(R.id.et_code)
        codeInput.hint = getString(R.string.n_sdk_input_transfer_code)

        migrateButton = findViewById(R.id.btn_migrate)
        migrateButton.text = getString(R.string.n_sdk_sure_transfer)
        migrateButton.setOnClickListener(::onConfirmClick)
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        // Trimming makes whitespace-only input count as blank, and the attempt event below is
        // logged with the trimmed code even when that code is empty.
        val code = codeInput.text.toString().trim()
        BiLogger.logSdkEventWithParams("transfer_account",
            EventParams.typedParams(code, "Button"))
        // Blank input never reaches the manager; the failure is logged with an empty code and
        // local error code 10000.
        if (code.isBlank()) {
            BiLogger.logSdkEventWithParams("transfer_account_fail",
                EventParams.typedErrorParams("", "Button", 10000, "code is blank"))
            ToastUtils.showToast(activity, getString(R.string.n_sdk_transfer_fail))
            return
        }
        showLoading()
        // TransferCallback is a nested class rather than an inner one, so it receives the dialog
        // explicitly and uses that reference to reach the dialog's private members.
        AppTransferManager.transferAccount(code, TransferCallback(code, this))
    }

    private fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(activity, false)
        }
        loadingDialog?.show()
    }

    private fun hideLoading() {
        loadingDialog?.dismiss()
    }

    class TransferCallback(private val code: String, private val dialog: TransferAccountDialog) :
        OnSdkCallback<String> {
        override fun onSuccess(result: String) {
            BiLogger.logSdkEventWithParams("transfer_account_suc",
                EventParams.typedParams(code, "Button"))
            dialog.hideLoading()
            // The spinner and this dialog are dismissed before the success alert is built from
            // this dialog's context.
            dialog.dismiss()
            AlertDialog.Builder(dialog.context, R.style.NosdkTipsDialogTheme)
                .setMessage(dialog.getString(R.string.n_sdk_transfer_success))
                .setPositiveButton(dialog.getString(R.string.n_sdk_sure)) { dialog1, _ ->
                    dialog1.dismiss()
                    // The order is that the host's success lambda runs first and the manager is
                    // then notified with the result string, and both happen only after the user
                    // confirms.
                    dialog.transferAccountSuccess()
                    AppTransferManager.notifyTransferAccount(result)
                }
                .setCancelable(false).show()
        }

        override fun onFailed(errorCode: Int, errorMsg: String?) {
            BiLogger.logSdkEventWithParams("transfer_account_fail",
                EventParams.typedErrorParams(code, "Button",
                    errorCode, errorMsg))
            dialog.hideLoading()
            // Only NETWORK_ERROR gets the network message; every other code shows the generic
            // transfer failure, and the dialog stays open for a retry.
            val tip = if (errorCode == SDK_CALLBACK_CODES.NETWORK_ERROR) {
                dialog.getString(R.string.n_sdk_network_error)
            } else {
                dialog.getString(R.string.n_sdk_transfer_fail)
            }
            ToastUtils.showToast(dialog.activity, tip)
        }
    }
}
