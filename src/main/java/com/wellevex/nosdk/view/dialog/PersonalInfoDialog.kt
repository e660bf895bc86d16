/*
 * Shows a full-screen account page for the signed-in user, with their avatar, name, account and
 * login channel, plus entries for privacy, do-not-sell, personal-data requests, consent
 * management, marketing consent, account transfer and logout. onCreate inflates the layout, binds
 * views and click handlers, and shows each optional entry only when its SdkConfigStore switch
 * allows it. onStart runs on every show and refreshes the user data, texts and entry visibility,
 * then applies notch margins to viewContainer. Margins are computed again on rotation from
 * insetTop, which applyNotchInsets records. Tapping the logo five times quickly builds a device
 * and SDK info string, encrypts and Base64-encodes it, and shows it for copying. A PIN fetched
 * from the server and cached per account opens the personal-data dialog.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ManifestUtils
import com.wellevex.common.utils.NotchUtils
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.common.utils.ThreadHelper
import com.wellevex.common.utils.ToastUtils
import com.wellevex.common.utils.UDIDUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.CmpConfig
import com.wellevex.nosdk.bean.GameLanguage
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.cmp.CmpManager
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.constants.LawRegions
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.manager.PrivacyManager
import com.wellevex.nosdk.manager.UserManager
import com.wellevex.nosdk.net.SuspendNetApi
import com.wellevex.nosdk.utils.ImageUtils
import com.wellevex.nosdk.utils.LanguageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Full-screen dialog owned by the given Activity; logoutButtonClickListener runs only after the
 * user confirms the logout prompt, and this dialog is dismissed right after it.
 */
class PersonalInfoDialog(
    mContext: Activity,
    logoutButtonClickListener: () -> Unit
) : BaseDialog(mContext, R.style.NosdkPersonalDialog) {

    /**
     * The constructor Activity kept under its own name for the privacy and do-not-sell links, the
     * transfer dialog and the logout prompt.
     */
    private val activity = mContext
    private val logoutCallback = logoutButtonClickListener
    /**
     * SpUtils key holding the last marketing-consent state, so the switch can show a value before
     * the server answers.
     */
    private val lastAllowSellStateKey = "Last_Allow_Sell_State"

    /**
     * Runs in the initializer, so the flag is already set before the base dialog's onCreate.
     */
    init {
        enableHideSystemUI = true
    }

    private lateinit var viewContainer: ViewGroup
    private lateinit var tvBack: TextView
    private lateinit var tvUserName: TextView
    private lateinit var tvUserAccount: TextView
    private lateinit var ivUserIcon: ImageView
    private lateinit var ivCurrentLoginChannelIcon: ImageView
    private lateinit var viewPrivacy: View
    private lateinit var tvPrivacy: TextView
    private lateinit var viewDoNotSell: View
    private lateinit var tvDoNotSell: TextView
    private lateinit var viewPersonalDataRequest: View
    private lateinit var tvPersonalDataRequest: TextView
    private lateinit var tvMigrateAccount: TextView
    /**
     * Nullable, unlike the other views, so setLogoutVisibility can be called before onCreate has
     * bound it; the chosen value is stored in logoutVisibility and applied in updateUserInfo.
     */
    private var tvLogout: TextView? = null

    private lateinit var viewManageCmpConsent: View
    private lateinit var tvManageCmpConsent: TextView

    private lateinit var marketingContainer: View
    private lateinit var marketingSwitch: ToggleButton
    private lateinit var marketingSwitchButton: Button
    private lateinit var marketingConsentText: TextView

    private lateinit var tvSdkInfo: TextView

    /**
     * Set from outside through setDialogInterface; after a successful account transfer it is
     * dismissed together with this dialog, and it is a no-op when never set.
     */
    private var dialogInterface: DialogInterface? = null
    /**
     * Created lazily on the first personal-data request and reused while this dialog lives;
     * dismiss clears it, so the next request builds a new one.
     */
    private var pinDialog: PersonalDataDialog? = null
    /**
     * Requested logout visibility, applied to tvLogout on every onStart.
     */
    private var logoutVisibility = View.VISIBLE
    /**
     * Top margin used for portrait in onOrientationChanged; it holds whatever inset
     * applyNotchInsets last chose, which for ROTATION_90 and ROTATION_270 is a side inset, not a
     * top one.
     */
    private var insetTop = 0
    /**
     * lastClickTime and clickCount together count taps on the logo inside a one-second window that
     * starts at the first tap.
     */
    private var lastClickTime = 0L
    private var clickCount = 0
    /**
     * In-memory marketing consent state: it starts from the SpUtils cache, is replaced by the
     * server value, and is flipped by the switch button.
     */
    private var allowSell = false

    /**
     * Must run after setContentView, because the layout has to be inflated first; tvSdkInfo and
     * the logo are looked up separately in onCreate.
     */
    private fun initView() {
        // Init view
        viewContainer = findViewById(R.id.view_container)
        tvBack = findViewById(R.id.tv_back)
        tvUserName = findViewById(R.id.tv_user_name)
        tvUserAccount = findViewById(R.id.tv_user_account)
        ivUserIcon = findViewById(R.id.iv_user_icon)
        ivCurrentLoginChannelIcon = findViewById(R.id.iv_current_login_channel_icon)
        viewPrivacy = findViewById(R.id.view_privacy)
        tvPrivacy = findViewById(R.id.tv_privacy)
        viewDoNotSell = findViewById(R.id.view_do_not_sell)
        tvDoNotSell = findViewById(R.id.tv_do_not_sell)
        viewPersonalDataRequest = findViewById(R.id.view_personal_data_request)
        tvPersonalDataRequest = findViewById(R.id.tv_personal_data_request)
        tvMigrateAccount = findViewById(R.id.tv_migrate_account)
        tvLogout = findViewById(R.id.tv_logout)

        viewManageCmpConsent = findViewById(R.id.view_manage_my_consent)
        tvManageCmpConsent = findViewById(R.id.tv_manage_my_consent)

        marketingContainer = findViewById(R.id.view_manage_marketing_contianer)
        marketingSwitch = findViewById(R.id.view_manage_marketing_switch)
        marketingSwitchButton = findViewById(R.id.view_manage_marketing_switch_button)
        marketingConsentText = findViewById(R.id.view_manage_marketing_switch_consent)
    }

    /**
     * Drops the references to the outer dialog and the PIN dialog before the base dismissal, so a
     * later personal-data request builds a fresh PersonalDataDialog.
     */
    override fun dismiss() {
        dialogInterface = null
        pinDialog = null
        super.dismiss()
    }

    /**
     * Gets the UDID through a callback, then builds the info text in one of two branches. When the
     * user has not opted out, the advertising ID is fetched and put in the first format slot;
     * otherwise an empty string goes there. Both branches append the server version when it is
     * set, always append the environment name, encrypt the text, and post the result to the UI
     * thread.
     */
    private fun showSdkInfo() {
        UDIDUtils.getUDID(context) { udid ->
            if (!PrivacyManager.isOptOut(context)) {
                LogUtils.d("user not optOut, showSdkInfo with advertisingID")
                // The second nested callback; formatting happens only once both IDs are known.
                UDIDUtils.getAdIdFromGoogleService(context) { adId ->
                    var sdkInfo = String.format(
                        getString(R.string.n_sdk_sdk_info),
                        adId,
                        udid,
                        DeviceUtils.getAndroidID(context),
                        UserDataStore.getInstance().getUser()?.accountId,
                        "1.21.0.1",
                        DeviceUtils.getVersionName(context)
                    )
                    // serverVersion is added under the Server_Version label only when it is not
                    // blank.
                    val sdkConfig = SdkConfigStore
                    if (sdkConfig.serverVersion.isNotBlank()) {
                        sdkInfo += "\nServer_Version: ${sdkConfig.serverVersion}"
                    }
                    // The environment line is appended unconditionally, after the optional server
                    // version line.
                    sdkInfo += "\nEnvironment: ${EnvApiManager.currentEnv.name}"
                    LogUtils.d("sdkInfo = $sdkInfo")
                    // The text is AES-128 encrypted with a key taken from the bytes of this fixed
                    // string, then Base64-encoded with NO_WRAP, so the result is one line with no
                    // breaks.
                    val key = "SDK_INFO_AES_KEY"
                    sdkInfo = SecurityUtils.safeBase64Encode(
                        SecurityUtils.getAES128Encode(
                            key.toByteArray(),
                            sdkInfo.toByteArray()
                        ), Base64.NO_WRAP
                    )
                    LogUtils.d("sdkInfo = $sdkInfo")
                    // The ID callbacks give no thread guarantee in this code, so the view update
                    // is posted to the UI thread.
                    ThreadHelper.postUIThread {
                        tvSdkInfo.text = sdkInfo
                        tvSdkInfo.visibility = View.VISIBLE
                    }
                }
            } else {
                // Opted-out branch: the advertising ID is never requested, and its format slot
                // gets an empty string.
                LogUtils.d("user optOut, showSdkInfo with not advertisingID")
                var sdkInfo = String.format(
                    getString(R.string.n_sdk_sdk_info),
                    "",
                    udid,
                    DeviceUtils.getAndroidID(context),
                    UserDataStore.getInstance().getUser()?.accountId,
                    "1.21.0.1",
                    DeviceUtils.getVersionName(context)
                )
                val sdkConfig = SdkConfigStore
                if (sdkConfig.serverVersion.isNotBlank()) {
                    sdkInfo += "\nServer_Version: ${sdkConfig.serverVersion}"
                }
                sdkInfo += "\nEnvironment: ${EnvApiManager.currentEnv.name}"
                LogUtils.d("sdkInfo = $sdkInfo")
                val key = "SDK_INFO_AES_KEY"
                sdkInfo = SecurityUtils.safeBase64Encode(
                    SecurityUtils.getAES128Encode(
                        key.toByteArray(),
                        sdkInfo.toByteArray()
                    ), Base64.NO_WRAP
                )
                LogUtils.d("sdkInfo = $sdkInfo")
                ThreadHelper.postUIThread {
                    tvSdkInfo.text = sdkInfo
                    tvSdkInfo.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Order matters: the content view must exist before initView, and views must be bound before
     * bindClickListeners attaches handlers to them. The optional entries are then configured once
     * from SdkConfigStore, and onStart refreshes the rest.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_dialog_personal_info)
        // Stretches the dialog window to fill the screen in both directions, on the theme's
        // background colour.
        val lp = window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = lp
        window?.setBackgroundDrawableResource(R.color.n_sdk_wellevex_red)
        initView()
        bindClickListeners()
        // 隐藏全屏
        WindowUtils.hideSystemUI(window)
        // 横屏且有刘海时监听Orientation变化
        if (DeviceUtils.isLandscape(mActivity) && NotchUtils.hasNotchInScreen(mActivity)) {
            // Orientation changes are observed only when the dialog opens in landscape on a
            // notched screen; only then does onOrientationChanged run and move the margins.
            enableObservedOrientationChanged()
        }

        // On the TaiWan build the logo is made INVISIBLE rather than GONE, so it keeps its space
        // in the layout but has no tap handler.
        val ivWellevexLogo = findViewById<ImageView>(R.id.iv_wellevex_logo)
        if (GameConfig.isTaiWanSdk) {
            LogUtils.d("It's TaiWanSdk, personal info dialog, dismiss wellevex logo.")
            ivWellevexLogo.visibility = View.INVISIBLE
        } else {
            // 点击Mattel Logo弹窗显示SDK信息
            ivWellevexLogo.setOnClickListener {
                // While the info is already shown, further taps are ignored until onStart hides it
                // again.
                if (tvSdkInfo.visibility == View.VISIBLE) {
                    return@setOnClickListener
                }
                // Example: taps at 0, 200, 400, 600 and 800 ms all fall within 1000 ms of the
                // first, so the count reaches 5 and the info is shown. A tap at 1100 ms instead
                // restarts the count at 1, with a new window starting there.
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastClickTime > 1000) {
                    // 二次点击间隔超过1秒，重置点击次数为1
                    clickCount = 1
                    lastClickTime = currentTime
                } else {
                    // 二次点击间隔在1秒内，增加点击次数
                    clickCount++
                }
                // Both counters are reset to zero, so another five taps are needed to trigger
                // again.
                if (clickCount == 5) {
                    LogUtils.d("1秒内连续点击了5次图标")
                    // 重置时间戳和连击计数器
                    lastClickTime = 0L
                    clickCount = 0
                    showSdkInfo()
                }
            }
        }

        // Bound here rather than in initView, but still before any click or onStart can read it.
        tvSdkInfo = findViewById(R.id.tv_sdk_info)
        tvSdkInfo.setOnLongClickListener {
            // Copies the encoded text currently shown, not the plain info, to the clipboard.
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("SdkInfo", tvSdkInfo.text)
            cm.setPrimaryClip(clipData)
            ToastUtils.showToast(context, "Copied!")
            // 处理长按事件
            // 返回 true 以表示事件已处理
            true
        }

        val sdkConfig = SdkConfigStore
        // 显示迁移账号入口
        if (sdkConfig.transferAccountSwitch == 1) {
            // This entry is shown only when transferAccountSwitch is 1.
            tvMigrateAccount.visibility = View.VISIBLE
            // The transfer dialog's completion callback closes both this dialog and the outer one
            // registered through setDialogInterface.
            tvMigrateAccount.setOnClickListener {
                TransferAccountDialog(activity) {
                    dismiss()
                    dialogInterface?.dismiss()
                }.show()
            }
            // Assumes the logout view sits inside a LinearLayout; its top margin is removed only
            // when the transfer entry appears above it.
            val logoutLayoutParams = tvLogout?.layoutParams as LinearLayout.LayoutParams
            logoutLayoutParams.topMargin = 0
            tvLogout?.layoutParams = logoutLayoutParams
        }

        val cmpConfig: CmpConfig? = sdkConfig.cmpConfig
        // The consent entry appears only when lawRegion is 1 and the CMP config exists with
        // cmpSwitch set to 1.
        if (sdkConfig.lawRegion == LawRegions.LAW_REGION_GDPR && cmpConfig != null && cmpConfig.cmpSwitch == 1) {
            // Any other combination hides the entry; cmpConfig is captured here, so a click uses
            // the config read when the dialog was created.
            viewManageCmpConsent.visibility = View.VISIBLE
            tvManageCmpConsent.text = getString(R.string.n_sdk_cmp_manage_entry)

            viewManageCmpConsent.setOnClickListener {
                // Opens the consent dialog on the host Activity, then logs a BI step for the
                // click.
                CmpManager.showCmpDialog(cmpConfig, mActivity, null, true)
                BiLogger.logSdkStep("click_cmp_acconsent")
            }
        } else {
            viewManageCmpConsent.visibility = View.GONE
        }

        // The marketing row exists only when showMailAllow is 1; otherwise it is GONE and no
        // handlers are attached.
        if (sdkConfig.showMailAllow == 1) {
            marketingContainer.visibility = View.VISIBLE
            marketingConsentText.text =
                getString(R.string.n_sdk_personal_info_marketing_content)

            // Shows the locally cached state at once, defaulting to false, while the server
            // request below is in flight.
            allowSell = SpUtils.getBoolean(context, lastAllowSellStateKey, false)
            marketingSwitch.isChecked = allowSell

            // The server answer wins: 1 means allowed, and any other value means not allowed.
            UserManager
                .getAllowSell(object : OnSdkCallback<Int> {
                    override fun onSuccess(data: Int) {
                        allowSell = data == 1
                        marketingSwitch.isChecked = allowSell
                    }

                    // On failure the switch keeps the value from the cache, or from the user's
                    // last toggle.
                    override fun onFailed(code: Int, msg: String?) {
                        marketingSwitch.isChecked = allowSell
                        LogUtils.e("getAllowSellState fail, code = $code, msg = $msg")
                    }
                })

            // Clicks come through the overlay button, and the ToggleButton only displays
            // allowSell. Turning consent off needs confirmation, but turning it on does not.
            marketingSwitchButton.setOnClickListener {
                if (allowSell) {
                    // The confirm text sits on the negative button and performs the opt-out; the
                    // cancel text sits on the positive button and does nothing.
                    // setCancelable(false) forces a choice.
                    val builder: AlertDialog.Builder =
                        AlertDialog.Builder(mActivity, R.style.NosdkTipsDialogTheme)
                            .setMessage(getString(R.string.n_sdk_personal_info_marketing_detail_content))
                            .setNegativeButton(
                                getString(R.string.n_sdk_btn_confirm)
                            ) { _, _ ->
                                allowSell = false
                                marketingSwitch.isChecked = allowSell

                                // The local cache is written before the server call, and a server
                                // failure is only logged, so the cache keeps the new value even
                                // when the server rejects it.
                                SpUtils.putBoolean(context, lastAllowSellStateKey, allowSell)

                                // Opt-out is sent as 2 and opt-in as 1, while the read side treats
                                // anything but 1 as not allowed.
                                UserManager
                                    .setAllowSell(2, object : OnSdkCallback<Any> {
                                        override fun onSuccess(data: Any) {
                                            LogUtils.d("setAllowSellState success")
                                        }

                                        override fun onFailed(code: Int, msg: String?) {
                                            LogUtils.e("setAllowSellState fail, code = $code, msg = $msg")
                                        }
                                    })
                            }
                            .setPositiveButton(getString(R.string.n_sdk_cancel)) { _, _ -> }
                            .setCancelable(false)
                    builder.show()
                } else {
                    // Opt-in happens at once: the switch and the cache are updated, then the
                    // server is told.
                    allowSell = true
                    marketingSwitch.isChecked = allowSell

                    SpUtils.putBoolean(context, lastAllowSellStateKey, allowSell)

                    UserManager
                        .setAllowSell(1, object : OnSdkCallback<Any> {
                            override fun onSuccess(data: Any) {
                                LogUtils.d("setAllowSellState success")
                            }

                            override fun onFailed(code: Int, msg: String?) {
                                LogUtils.e("setAllowSellState fail, code = $code, msg = $msg")
                            }
                        })
                }
            }
        } else {
            marketingContainer.visibility = View.GONE
        }
    }

    /**
     * Reapplies only the top margin. In portrait (ROTATION_0 or ROTATION_180) the margin is
     * insetTop; in either landscape rotation it is zero, so the left margin applyNotchInsets gives
     * ROTATION_90 is not restored here.
     */
    override fun onOrientationChanged(orientation: Int) {
        super.onOrientationChanged(orientation)
        LogUtils.d("onOrientationChanged $orientation")
        val layoutParamsViewContainer = viewContainer.layoutParams as FrameLayout.LayoutParams
        // Example: if applyNotchInsets ran at ROTATION_90 with safeInsetLeft 80, insetTop is 80,
        // and turning to ROTATION_0 sets a top margin of 80.
        if (orientation != Surface.ROTATION_90 && orientation != Surface.ROTATION_270) {
            // 竖屏时补齐顶部内减值
            layoutParamsViewContainer.setMargins(0, insetTop, 0, 0)
        } else {
            // 横屏时填充顶部区域
            layoutParamsViewContainer.setMargins(0, 0, 0, 0)
        }
        viewContainer.layoutParams = layoutParamsViewContainer
    }

    /**
     * Runs on every show. In portrait it sets the slide-in animation, then swaps to the slide-out
     * style so dismissal animates out. It also refreshes user data and config-driven entries,
     * applies the notch margins, and hides the SDK info.
     */
    override fun onStart() {
        super.onStart()
        if (!DeviceUtils.isLandscape(context)) {
            window?.setWindowAnimations(R.style.NosdkRightInStyle)
            // The 350 ms delay lets the enter animation start with the right-in style before the
            // window's animation style is replaced.
            window?.decorView?.postDelayed({
                applyRightOutAnimation()
            }, 350)
        }
        updateUserInfo()
        applyNotchInsets()
        // Hidden on every show, so the five-tap sequence must be repeated to see it again.
        tvSdkInfo.visibility = View.GONE
    }

    /**
     * Process-wide state shared by every instance of this dialog: the account the cached PIN
     * belongs to, and the PIN itself.
     */
    companion object {
        private var cachedAccountId = ""
        private var pin = ""
    }

    /**
     * Returns the cached PIN when it belongs to the same account and is not blank. Otherwise it
     * shows a loading dialog, requests the PIN with the user's token and returns the "pin" field,
     * or an empty string when the call fails or the data is not a JSONObject. The caller stores
     * the result in the companion pin.
     */
    private suspend fun requestPin(user: User): String {
        if (user.accountId == cachedAccountId && pin.isNotBlank()) {
            return pin
        } else {
            // The account is recorded before the request, so a failed fetch leaves this account
            // with a blank pin and the next click asks the server again.
            cachedAccountId = user.accountId
        }
        val loadingDialog = LoadingDialog(mActivity)
        loadingDialog.show()
        val response = SuspendNetApi.getPinCode(user.token)
        loadingDialog.dismiss()
        if (!response.success) {
            return ""
        }
        // A null data value, or one that is not a JSONObject, turns into null through the safe
        // cast and yields an empty PIN.
        val data = response.data as JSONObject? ?: return ""
        return data.optString("pin", "")
    }

    /**
     * Attaches handlers once per onCreate. The do-not-sell and personal-data handlers are attached
     * only when their switches are on at that moment, while updateUserInfo sets their visibility
     * on each onStart from the same conditions.
     */
    private fun bindClickListeners() {
        // Click back view.
        tvBack.setOnClickListener { dismiss() }

        // Click privacy view.
        viewPrivacy.setOnClickListener {
            // The TaiWan build reads its privacy link from the application manifest metadata, and
            // other builds use string resources.
            val privacyUrl = if (GameConfig.isTaiWanSdk) {
                val specialPrivacyUrl = ManifestUtils.getApplicationMetaDataStringValue(
                    activity,
                    "com.wellevex.nosdk.specialPrivacyUrl"
                )
                LogUtils.d("It's TaiWanSdk, use the taiwan privacy url: $specialPrivacyUrl")
                specialPrivacyUrl
            } else {
                // The Korean link is used when the game language is forced to Korean, or when it
                // follows the system and the device locale language is Korean.
                if (GameConfig.gameLanguage == GameLanguage.KOREA || (GameConfig.gameLanguage == GameLanguage.SYSTEM && Locale.getDefault().language == Locale.KOREAN.language)) {
                    getString(R.string.n_sdk_privacy_url_kr)
                } else {
                    getString(R.string.n_sdk_privacy_url)
                }
            }
            AppUtils.goToOutsideWeb(activity, privacyUrl)
        }

        // Click log out view.
        tvLogout?.setOnClickListener {
            // The prompt cannot be dismissed by back or outside taps; only the sure button runs
            // the logout callback and closes this dialog.
            val builder = AlertDialog.Builder(activity, R.style.NosdkTipsDialogTheme)
                .setMessage(getString(R.string.n_sdk_logout_dialog_message))
                .setPositiveButton(getString(R.string.n_sdk_sure)) { _, _ ->

                    logoutCallback()
                    dismiss()
                }
                .setNegativeButton(getString(R.string.n_sdk_cancel)
                ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .setCancelable(false)
            builder.show()
        }

        // Click do not sell my info view.
        val sdkConfig = SdkConfigStore
        // Requires both the switch and the CCPA law region, the same test updateUserInfo uses to
        // show the row.
        if (sdkConfig.doNotSellSwitch == 1 && sdkConfig.lawRegion == LawRegions.LAW_REGION_CCPA) {
            viewDoNotSell.setOnClickListener { AppUtils.goToOutsideWeb(activity, getString(R.string.n_sdk_do_not_sell_url)) }
        }

        // Click personal data request view.
        if (sdkConfig.deleteSwitch == 1) {
            viewPersonalDataRequest.setOnClickListener {
                // Ignores clicks while the PIN dialog is already on screen.
                if (pinDialog?.isShowing == true) {
                    return@setOnClickListener
                }
                // Runs on the main thread, so the loading dialog, toasts and PIN dialog can be
                // shown from the coroutine; it does nothing when no user is signed in.
                GlobalScope.launch(Dispatchers.Main) {
                    val user = UserDataStore.getInstance().getUser() ?: return@launch
                    // Writes the companion pin, so a blank result also clears the cache for this
                    // account.
                    pin = requestPin(user)
                    if (pin.isBlank()) {
                        ToastUtils.showToast(
                            mActivity,
                            getString(R.string.n_sdk_network_error)
                        )
                        return@launch
                    }
                    // When the PIN dialog's window regains focus, this dialog's window hides the
                    // system UI again.
                    if (pinDialog == null) {
                        pinDialog = PersonalDataDialog(mActivity)
                        pinDialog?.setListener(object : PersonalDataDialog.WindowFocusListener {
                            override fun onWindowFocusChanged(hasFocus: Boolean) {
                                if (hasFocus) {
                                    WindowUtils.hideSystemUI(window)
                                }
                            }
                        })
                    }
                    // The PIN is set on every show, so a reused dialog shows the current value.
                    pinDialog?.setPinCode(pin)
                    pinDialog?.show()
                }
            }
        }
    }

    /**
     * Registers the dialog that must close along with this one after an account transfer.
     */
    fun setDialogInterface(dialog: DialogInterface) {
        this.dialogInterface = dialog
    }

    /**
     * Safe to call before onCreate: the view is updated only if already bound, and the value is
     * applied again on the next onStart.
     */
    fun setLogoutVisibility(visibility: Int) {
        this.tvLogout?.visibility = visibility
        this.logoutVisibility = visibility
    }

    /**
     * With no signed-in user, the avatar, name, account and channel icon keep what they last
     * showed, but the static texts and config-driven entries are still refreshed.
     */
    private fun updateUserInfo() {
        val user = UserDataStore.getInstance().getUser()
        if (user != null) {
            // Show user icon.
            ImageUtils.showCircleImage(
                ivUserIcon,
                user.channelUserIconUrl,
                R.drawable.n_sdk_default_user_icon
            )
            // Show user name.
            val userName = if (user.loginChannel == ChannelType.LOGIN_GUEST.channelId) {
                // Guests and the LOGIN_WELLEVEX_163 channel always get a fixed greeting; other
                // channels fall back to it when channelUserName is null or blank.
                getString(R.string.n_sdk_welcome_guest_player)
            } else if (user.loginChannel == ChannelType.LOGIN_WELLEVEX_163.channelId) {
                getString(R.string.n_sdk_welcome_player)
            } else {
                // Any channel other than guest or LOGIN_WELLEVEX_163 shows its own user name when
                // one is present.
                if (user.channelUserName != null && user.channelUserName.isNotBlank()) {
                    user.channelUserName
                } else {
                    getString(R.string.n_sdk_welcome_player)
                }
            }
            tvUserName.text = userName
            // Show user account.
            if (user.channelUserAccount != null && user.channelUserAccount.isNotBlank()) {
                // For LOGIN_WELLEVEX_163 the account text is always shown; other channels show it
                // only when the user has not opted out.
                if (user.loginChannel == ChannelType.LOGIN_WELLEVEX_163.channelId ||
                    !PrivacyManager.isOptOut(context)
                ) {
                    tvUserAccount.visibility = View.VISIBLE
                    tvUserAccount.text = user.channelUserAccount
                } else {
                    tvUserAccount.visibility = View.GONE
                }
            } else {
                tvUserAccount.visibility = View.GONE
            }
            // Show current login channel icon.
            val channelIcon = when (user.loginChannel) {
                // Only four login channels have an icon; every other channel maps to 0 and the
                // icon view is hidden.
                ChannelType.LOGIN_FACE_BOOK.channelId -> {
                    R.drawable.n_sdk_channel_facebook_icon
                }
                ChannelType.LOGIN_GOOGLE_PLAY.channelId -> {
                    R.drawable.n_sdk_channel_google_icon
                }
                ChannelType.LOGIN_WELLEVEX_163.channelId -> {
                    R.drawable.n_sdk_channel_wellevex_icon
                }
                ChannelType.LOGIN_SNAP_CHAT.channelId -> {
                    R.drawable.n_sdk_channel_snapchat_icon
                }
                else -> 0
            }
            if (channelIcon != 0) {
                ivCurrentLoginChannelIcon.visibility = View.VISIBLE
                ivCurrentLoginChannelIcon.setImageResource(channelIcon)
            } else {
                ivCurrentLoginChannelIcon.visibility = View.GONE
            }
        }
        // Update text.
        tvBack.text = LanguageUtils.getString(R.string.n_sdk_back)
        // Reapplies the visibility chosen through setLogoutVisibility, since the view may not have
        // existed when it was called.
        tvLogout?.visibility = logoutVisibility
        tvLogout?.text = getString(R.string.n_sdk_logout)
        tvPrivacy.text = getString(R.string.n_sdk_privacy)
        // Bold is set for Korean and is not reset to normal here for other languages.
        if (GameLanguage.getLocale(GameConfig.gameLanguage).language == Locale.KOREAN.language) {
            tvPrivacy.typeface = Typeface.DEFAULT_BOLD
        }

        // Show personal info setting entry by server config.
        val sdkConfig = SdkConfigStore
        // Same condition as the click handler in bindClickListeners; the log marks the CCPA case.
        if (sdkConfig.doNotSellSwitch == 1 && sdkConfig.lawRegion == LawRegions.LAW_REGION_CCPA) {
            viewDoNotSell.visibility = View.VISIBLE
            LogUtils.d("It is CCPA region, show do not sell my info button.")
        } else {
            viewDoNotSell.visibility = View.GONE
        }

        // Show personal data request view by server config.
        if (sdkConfig.deleteSwitch == 1) {
            // Shown only when deleteSwitch is 1; the click handler follows the same test.
            viewPersonalDataRequest.visibility = View.VISIBLE
            tvPersonalDataRequest.text = getString(R.string.n_sdk_personal_data_request)
        } else {
            viewPersonalDataRequest.visibility = View.GONE
        }
        // Use the same text size for the setting entries.
        val textSize = LanguageUtils.getDimensionSize(
            R.dimen.n_sdk_text_size_personal_info_setting
        ).toFloat()
        // The dimension is applied as raw pixels (COMPLEX_UNIT_PX), so the three setting entries
        // match in size whatever their layout sizes were.
        LogUtils.d("SettingTextSize = $textSize")
        tvPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        tvDoNotSell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        tvPersonalDataRequest.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        tvMigrateAccount.text = getString(R.string.n_sdk_transfer_account)
    }

    /**
     * Swapped in after the enter animation has started, so dismissal plays the right-out style.
     */
    private fun applyRightOutAnimation() {
        window?.setWindowAnimations(R.style.NosdkRightOutStyle)
    }

    /**
     * Sets viewContainer's margins from the activity's notch and records insetTop for
     * onOrientationChanged. On Android P and later it uses the display cutout's safe insets, and
     * does nothing when there is no cutout. Older versions with a notch use the status bar height
     * instead.
     */
    private fun applyNotchInsets() {
        val rotation = mActivity.windowManager.defaultDisplay.rotation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 安卓9.0以上处理刘海屏
            val displayCutout = mActivity.window.decorView.rootWindowInsets?.displayCutout
            if (displayCutout != null) {
                LogUtils.d("Handle API >= Android P Notch.")
                val layoutParamsViewContainer =
                    viewContainer.layoutParams as FrameLayout.LayoutParams
                // ROTATION_90 leaves room on the left; ROTATION_270 uses no margin but still
                // records safeInsetRight; other rotations take the top inset.
                insetTop = when (rotation) {
                    Surface.ROTATION_90 -> {
                        // 横屏时左侧留出刘海区域
                        layoutParamsViewContainer.setMargins(displayCutout.safeInsetLeft, 0, 0, 0)
                        displayCutout.safeInsetLeft
                    }
                    Surface.ROTATION_270 -> {
                        // 横屏时不留边距
                        layoutParamsViewContainer.setMargins(0, 0, 0, 0)
                        displayCutout.safeInsetRight
                    }
                    else -> {
                        // 竖屏时补齐顶部内减值
                        layoutParamsViewContainer.setMargins(0, displayCutout.safeInsetTop, 0, 0)
                        displayCutout.safeInsetTop
                    }
                }
                viewContainer.layoutParams = layoutParamsViewContainer
            }
        } else if (NotchUtils.hasNotchInScreenUnderAndroidP(mActivity)) {
            LogUtils.d("Handle API < Android P Notch.")
            // Below Android P the status bar height stands in for the notch inset in every
            // rotation.
            insetTop = DeviceUtils.getStatusBarHeight(mActivity)
            val layoutParamsViewContainer = viewContainer.layoutParams as FrameLayout.LayoutParams
            // Same margin rules as the cutout branch, but insetTop stays the status bar height
            // whatever the rotation.
            when (rotation) {
                Surface.ROTATION_90 -> {
                    // 横屏时左侧留出刘海区域
                    layoutParamsViewContainer.setMargins(insetTop, 0, 0, 0)
                }
                Surface.ROTATION_270 -> {
                    // 横屏时不留边距
                    layoutParamsViewContainer.setMargins(0, 0, 0, 0)
                }
                else -> {
                    // 竖屏时补齐顶部内减值
                    layoutParamsViewContainer.setMargins(0, insetTop, 0, 0)
                }
            }
            viewContainer.layoutParams = layoutParamsViewContainer
        }
    }
}
