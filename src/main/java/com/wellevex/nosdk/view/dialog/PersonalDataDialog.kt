/*
 * Shows a notice about requesting personal data, with a title, two paragraphs, the account id, a
 * PIN and a button that opens an external web page. onCreate inflates the layout, binds the views
 * and wires the close and request buttons. onStart fills in every text each time it runs, choosing
 * the special variants when GameConfig.isTaiWanSdk is set. A PIN may be given before or after the
 * views exist, and window focus changes are passed on to an optional listener.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.utils.LanguageUtils

class PersonalDataDialog(activity: Activity) :
    BaseDialog(activity, R.style.Theme_AppCompat_Dialog) {
    private var sureButton: TextView? = null
    private var titleView: TextView? = null
    private var pinView: TextView? = null
    private var content1View: TextView? = null
    private var content2View: TextView? = null
    private var accountIdView: TextView? = null
    private var listener: WindowFocusListener? = null
    /**
     * Kept so that onStart can format the PIN even when setPinCode ran before the views existed.
     */
    private var pinCode = ""

    init {
        enableHideSystemUI = true
        setCanceledOnTouchOutside(false)
        pinCode = ""
    }

    private fun onCloseClicked(dialog: PersonalDataDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * The URL is built by plain string concatenation. Example: game id 12 and account id abc give
     * "<url>?gameID=12&aid=abc"; with no current user aid is left empty.
     */
    private fun onPersonalDataClicked(dialog: PersonalDataDialog, view: View) {
        val url: String =
            if (GameConfig.isTaiWanSdk) EnvApiManager.specialDataRequestUrl else EnvApiManager.personalDataRequestUrl
        val accessUrl = "$url?gameID=${GameConfig.gameId}&aid=${UserDataStore.getInstance().currentUser?.accountId ?: ""}"
        LogUtils.d("PersonalDataRequestUrl = $accessUrl")
        AppUtils.goToOutsideWeb(dialog.mActivity, accessUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_dialog_personal_data_request)
        WindowUtils.hideSystemUI(window)
        findViewById<View>(R.id.iv_close).setOnClickListener { view -> onCloseClicked(this, view) }
        // initViews must come before the listener is set, or sureButton is still null and the
        // click goes unwired.
        initViews()
        sureButton?.setOnClickListener { view -> onPersonalDataClicked(this, view) }
    }

    override fun onStart() {
        super.onStart()
        titleView?.setText(getString(R.string.n_sdk_personal_data_request))
        sureButton?.setText(getString(R.string.n_sdk_personal_data_request))
        val content1Id = if (GameConfig.isTaiWanSdk)
            R.string.n_sdk_tw_personal_data_request_content_1 else R.string.n_sdk_personal_data_request_content_1
        content1View?.setText(getString(content1Id))
        if (GameConfig.isTaiWanSdk) {
            // The special SDK shows the host of its own data request URL in the text
            val url = EnvApiManager.specialDataRequestUrl
            val uri = Uri.parse(url)
            val domain = uri.host ?: ""
            LogUtils.d("It's special sdk, replace the domain 'privacy.vendor.example' => replace '$domain'")
            // Every occurrence of the literal text is replaced with the host of the special URL;
            // when the URL has no host, the literal is removed.
            content2View?.setText(getString(R.string.n_sdk_personal_data_request_content_2).replace("privacy.vendor.example", domain))
        } else {
            content2View?.setText(getString(R.string.n_sdk_personal_data_request_content_2))
        }
        if (accountIdView != null) {
            // The account id is filled into the format string; with no current user an empty
            // string is used.
            val id = String.format(getString(R.string.n_sdk_wellevex163_id), UserDataStore.getInstance().currentUser?.accountId ?: "")
            accountIdView!!.text = id
        }
        if (pinView != null) {
            val pinText = String.format(getString(R.string.n_sdk_pin), pinCode)
            pinView!!.text = pinText
        }
        // The sizes are applied in pixels, since LanguageUtils.getDimensionSize returns the size
        // for the current language.
        titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, LanguageUtils.getDimensionSize(R.dimen.n_sdk_text_size_data_request_title).toFloat())
        sureButton?.setTextSize(TypedValue.COMPLEX_UNIT_PX, LanguageUtils.getDimensionSize(R.dimen.n_sdk_text_size_data_request_button).toFloat())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        listener?.onWindowFocusChanged(hasFocus)
    }

    /**
     * Always stores the PIN; the view is updated only if it already exists, otherwise onStart
     * shows it later.
     */
    fun setPinCode(pinCode: String) {
        this.pinCode = pinCode
        pinView?.text = String.format(getString(R.string.n_sdk_pin), pinCode)
    }

    fun setListener(listener: WindowFocusListener?) {
        this.listener = listener
    }

    private fun initViews() {
        sureButton = findViewById(R.id.tv_sure)
        titleView = findViewById(R.id.tv_title)
        pinView = findViewById(R.id.tv_pin)
        content1View = findViewById(R.id.tv_content_1)
        content2View = findViewById(R.id.tv_content_2)
        accountIdView = findViewById(R.id.tv_wellevex_id)
    }

    interface WindowFocusListener {
        fun onWindowFocusChanged(hasFocus: Boolean)
    }
}
