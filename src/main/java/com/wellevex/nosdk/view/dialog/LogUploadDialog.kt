/*
 * Lets the user upload local logs for a chosen period and copy the device UDID. onCreate creates a
 * LogUploadPresenter and binds this dialog to it as its ExtendedReporter. Button clicks go to
 * presenter.uploadLogs, and the presenter reports progress, completion and failure back through
 * reportDuration, flush, notifyState and notifyStateDetail. The close button unbinds the presenter
 * before dismissing.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.wellevex.common.utils.ToastUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.view.ExtendedReporter
import com.wellevex.nosdk.view.presenter.LogUploadPresenter

class LogUploadDialog(activity: Activity) : BaseDialog(activity, R.style.NosdkLoganUploadDialog),
    ExtendedReporter {

    private val hostActivity = activity
    private var presenter: LogUploadPresenter? = null

    private var progressDialog: ProgressDialog? = null
    private lateinit var mBtnUploadToday: Button
    private lateinit var mBtnUpload2Day: Button
    private lateinit var mBtnUpload7Day: Button

    init {
        // These are set before onCreate runs, and taps outside the window do not close the dialog.
        enableHideSystemUI = true
        setCanceledOnTouchOutside(false)
        isBackgroundTransparent = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_dialog_logan_upload)
        // The presenter is created and bound before any click listener is attached, so each click
        // finds a bound presenter until releasePresenter runs.
        presenter = LogUploadPresenter()
        presenter?.bindView(this)
        initWindow()
        initView()
        bindClickListeners()
        WindowUtils.hideSystemUI(window)
    }

    private fun initWindow() {
        val layoutParams = window?.attributes
        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.height = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = layoutParams
    }

    private fun initView() {
        mBtnUploadToday = findViewById(R.id.btn_upload_today)
        mBtnUpload2Day = findViewById(R.id.btn_upload_2day)
        mBtnUpload7Day = findViewById(R.id.btn_upload_7day)

        mBtnUploadToday.text = getString(R.string.n_sdk_logan_upload_today)
        mBtnUpload2Day.text = getString(R.string.n_sdk_logan_upload_2day)
        mBtnUpload7Day.text = getString(R.string.n_sdk_logan_upload_7day)

        findViewById<TextView>(R.id.tv_title).text =
            getString(R.string.n_sdk_logan_upload_dialog_title)

        findViewById<TextView>(R.id.tv_logan_upload_content).text =
            getString(R.string.n_sdk_logan_upload_content)

        findViewById<TextView>(R.id.tv_wifi_tips).text = getString(R.string.n_sdk_logan_wifi_tips)

        // The UDID is inserted as the format argument of the resource string.
        findViewById<TextView>(R.id.tv_udid).text =
            String.format(
                getString(R.string.n_sdk_logan_udid),
                UserDataStore.getInstance().getUdid()
            )

    }

    private fun bindClickListeners() {
        findViewById<View>(R.id.btn_upload_today).setOnClickListener { onUploadTodayClick(it) }
        findViewById<View>(R.id.btn_upload_2day).setOnClickListener { onUpload2DayClick(it) }
        findViewById<View>(R.id.btn_upload_7day).setOnClickListener { onUpload7DayClick(it) }
        findViewById<View>(R.id.iv_close).setOnClickListener { onCloseClick(it) }
        findViewById<View>(R.id.iv_copy).setOnClickListener { onCopyUdidClick(it) }
    }

    private fun onCloseClick(view: View) {
        releasePresenter()
        dismiss()
    }

    private fun onCopyUdidClick(view: View) {
        val cmp =
            mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cmp.setPrimaryClip(
            ClipData.newPlainText(
                "UDID",
                UserDataStore.getInstance().getUdid()
            )
        )
        ToastUtils.showToast(
            mActivity,
            getString(R.string.n_sdk_logan_copy_udid_success)
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Forwards focus changes to the host activity so its own focus handling also sees them.
        mActivity.onWindowFocusChanged(hasFocus)
    }

    /**
     * One ProgressDialog is created on the first call and shown on every call. Progress is cur as
     * a percentage of total: cur 30 and total 120 give 0.25 * 100 = 25.
     */
    override fun reportDuration(cur: Long, total: Long) {
        if (null == progressDialog) {
            progressDialog = ProgressDialog(mActivity)
        }
        progressDialog?.show()
        progressDialog?.setProgress(((cur / (total * 1.0f)) * 100).toInt())
    }

    /**
     * Closes the progress dialog if one exists, and keeps the instance for later uploads.
     */
    override fun flush() {
        progressDialog?.dismiss()
    }

    /**
     * The success toast appears for any state value.
     */
    override fun notifyState(state: Int) {
        ToastUtils.showToast(
            context,
            getString(R.string.n_sdk_logan_upload_success)
        )
    }

    override fun notifyStateDetail(state: Int, biz: Int, code: String?) {
        var info = ""
        // Only biz picks the message: -2 shows the network-error text, -1 the empty-log text, and
        // any other value the generic failure text.
        info = when (biz) {
            -2 -> {
                getString(R.string.n_sdk_network_error)
            }
            -1 -> {
                getString(R.string.n_sdk_logan_empty)
            }
            else -> {
                getString(R.string.n_sdk_logan_upload_fail)
            }
        }
        ToastUtils.showToast(context, info)
    }

    private fun onUploadTodayClick(view: View) {
        // The today, 2-day and 7-day buttons pass 1, 2 and 3 to the presenter.
        presenter?.uploadLogs(1)
    }

    private fun onUpload2DayClick(view: View) {
        presenter?.uploadLogs(2)
    }

    private fun onUpload7DayClick(view: View) {
        presenter?.uploadLogs(3)
    }

    /**
     * Can also be called from outside. Once presenter is null, the upload buttons do nothing.
     */
    fun releasePresenter() {
        presenter?.unbindView()
        presenter = null
    }

    companion object {
        @JvmStatic
        fun show2(activity: Activity?) {
            // A null activity shows nothing. Otherwise each call builds and shows a new dialog.
            if (activity == null) {
                return
            }
            val dialog = LogUploadDialog(activity)
            dialog.show()
        }
    }
}
