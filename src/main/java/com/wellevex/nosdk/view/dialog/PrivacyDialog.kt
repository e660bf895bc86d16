/*
 * Shows a full-screen consent dialog before the user continues. PopBoxBean decides which of three
 * layouts is used, plain, GDPR (subType 1) or ESRB (subType 2), and supplies the agreement and
 * privacy links. setPopBoxBean must therefore be called before the first show, because onCreate
 * reads it once to pick the layout and fill the views. show triggers onCreate on its first call,
 * which sets mContainer, and then plays a slide-in animation on it. Tapping agree plays a
 * slide-out animation, dismisses the dialog and passes the bean, with any mail-consent change, to
 * the listener.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.GameLanguage
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.callback.OnAgreePrivacyListener
import com.wellevex.nosdk.config.GameConfig
import java.util.Locale
import kotlin.math.roundToInt

class PrivacyDialog(activity: Activity) : BaseDialog(activity, R.style.NosdkPrivacyDialog) {
    /**
     * Receives the bean after the dialog has been dismissed.
     */
    private var mListener: OnAgreePrivacyListener? = null
    /**
     * Read in onCreate, in initView and again in the agree callback. The mail checkbox writes back
     * into it.
     */
    private var mPopBoxBean: PopBoxBean? = null

    /**
     * Null until initView runs. The enter and exit animations both run on it.
     */
    private var mContainer: ViewGroup? = null

    init {
        enableHideSystemUI = true
    }

    /**
     * The dismissal and the listener call happen only when the exit animation ends, so both depend
     * on the animation starting on mContainer.
     */
    private fun dispatchDismiss() {
        val anim: Animation = AnimationUtils.loadAnimation(context, R.anim.n_sdk_out_bottom)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Dismisses before notifying, so the listener runs after the dialog is gone.
                dismiss()
                mListener?.onAgree(mPopBoxBean)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        mContainer?.startAnimation(anim)
    }

    /**
     * Returns a file URL into the app assets for the ESRB page in the chosen language.
     */
    private fun getESRBHtmlFilePath(): String {
        // An explicit game language is used as it is. SYSTEM is mapped from the device locale's
        // language code to a supported language. Unsupported codes stay SYSTEM, which selects the
        // default page below.
        val languageEnum = if (GameConfig.gameLanguage == GameLanguage.SYSTEM) {
            val languageSystem = Locale.getDefault().language
            when {
                languageSystem == Locale.FRANCE.language || languageSystem == Locale.FRENCH.language || languageSystem == Locale.CANADA_FRENCH.language -> GameLanguage.FRENCH
                languageSystem == Locale.GERMAN.language || languageSystem == Locale.GERMANY.language -> GameLanguage.GERMAN
                languageSystem == Locale.JAPAN.language || languageSystem == Locale.JAPANESE.language -> GameLanguage.JAPANESE
                languageSystem == "pt" -> GameLanguage.PORTUGUESE
                languageSystem == "es" -> GameLanguage.SPANISH
                languageSystem == "ko" -> GameLanguage.KOREA
                else -> GameLanguage.SYSTEM
            }
        } else GameConfig.gameLanguage

        // Any language without its own page, SYSTEM included, falls to agreement_esrp.html.
        val htmlFileName = when (languageEnum) {
            GameLanguage.FRENCH -> "agreement_esrp_frence.html"
            GameLanguage.GERMAN -> "agreement_esrp_german.html"
            GameLanguage.JAPANESE -> "agreement_esrp_japanese.html"
            GameLanguage.PORTUGUESE -> "agreement_esrp_portuguse.html"
            GameLanguage.SPANISH -> "agreement_esrp_spanish.html"
            GameLanguage.KOREA -> "agreement_esrp_korea.html"
            else -> "agreement_esrp.html"
        }
        return "file:///android_asset/web/ESRP/$htmlFileName"
    }

    /**
     * Runs from onCreate after setContentView, because every findViewById here needs the chosen
     * layout to be inflated.
     */
    private fun initView() {
        mContainer = findViewById(R.id.linear_container)

        findViewById<TextView>(R.id.btn_agree).apply {
            text = getString(R.string.n_sdk_agree)
            setOnClickListener { dispatchDismiss() }
        }
        findViewById<TextView>(R.id.tv_content).apply {
            // Builds an anchor that wraps the localized EULA label and points at the bean's url_1.
            val agreement =
                "<a href='" + mPopBoxBean?.url_1 + "'>" + getString(R.string.n_sdk_eula) + "</a>"
            // Korean, whether chosen or taken from the system locale, uses a privacy link from
            // resources instead of url_2.
            val privacyText = if (GameConfig.gameLanguage == GameLanguage.KOREA ||
                (GameConfig.gameLanguage == GameLanguage.SYSTEM
                        && Locale.getDefault().language == "ko")
            ) {
                getString(R.string.n_sdk_privacy_url_kr)
            } else mPopBoxBean?.url_2
            val privacy =
                "<a href='" + privacyText + "'>" + getString(R.string.n_sdk_privacy) + "</a>"
            // Swaps each occurrence of the plain EULA and privacy labels inside the content string
            // for the anchor versions. Html.fromHtml then turns them into clickable links.
            val text = getString(R.string.n_sdk_eula_privacy_content)
                .replace(getString(R.string.n_sdk_eula), agreement)
                .replace(getString(R.string.n_sdk_privacy), privacy)
            val temp = Html.fromHtml(text)
            setText(temp)
            // Without LinkMovementMethod the anchors would render but not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        // These branches use view ids that exist only in the matching layout chosen in onCreate.
        when (mPopBoxBean?.subType) {
            1 -> {// GDPR
                if (DeviceUtils.isLandscape(mActivity)) {
                    //横屏时限定宽度
                    mContainer?.layoutParams?.width = DeviceUtils.dpToPx(mActivity, 418)
                }
                findViewById<TextView>(R.id.tv_gdpr_text).apply {
                    text = getString(R.string.n_sdk_gdpr_text)
                    movementMethod = ScrollingMovementMethod.getInstance()
                }
            }

            2 -> { // ESRB
                try {
                    // The cast throws if the container is not inside a ConstraintLayout. The catch
                    // then skips the sizing, and the rest of the setup continues.
                    val params =
                        mContainer?.layoutParams as ConstraintLayout.LayoutParams?
                    if (DeviceUtils.isLandscape(mActivity)) {
                        //横屏时限定宽度
                        params?.width = DeviceUtils.dpToPx(mActivity, 458)
                    } else {
                        //竖屏时 限定高度,根据具体机型设置高度
                        params?.matchConstraintMaxHeight =
                            (DeviceUtils.getRealHeight(mActivity) * 0.65).roundToInt()
                    }
                    // Example: a real width of 1080 caps the container at 1026, and in portrait a
                    // real height of 2000 caps it at 1300.
                    params?.matchConstraintMaxWidth =
                        (DeviceUtils.getRealWidth(mActivity) * 0.95).roundToInt()
                    mContainer?.layoutParams = params
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Enables hardware acceleration on the dialog window before the WebView loads.
                window?.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                )
                findViewById<WebView>(R.id.webview_esrb).apply {
                    loadUrl(getESRBHtmlFilePath())
                    webViewClient = object : WebViewClient() {
                        // Every link followed inside the page opens in an outside browser.
                        // Returning true keeps the WebView on the asset page.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            url: String
                        ): Boolean {
                            AppUtils.goToOutsideWeb(this@PrivacyDialog.context, url)
                            return true
                        }
                    }
                }

            }
        }

        // With a null bean the mail row's visibility is not set here, and the checkbox stays
        // unwired.
        mPopBoxBean?.apply {
            findViewById<View>(R.id.mail_check_container).visibility =
                if (this.showMailAllow == 1) View.VISIBLE else View.GONE
            if (this.showMailAllow == 1) {
                val mailCheckBox = findViewById<CheckBox>(R.id.mail_check_box)
                mailCheckBox.isChecked = this.defaultMailAllow == 1
                // Stores the checkbox state as 1 or 0 back into the bean, so onAgree reports the
                // user's choice.
                mailCheckBox.setOnCheckedChangeListener { _, isChecked -> this.defaultMailAllow = if (isChecked) 1 else 0 }
                val mailCheckText = findViewById<TextView>(R.id.mail_check_txt)
                mailCheckText.text =
                    getString(R.string.n_sdk_pp_marketing_tip_content)
                mailCheckText.setTextColor(-0x1000000) //黑色
            }
        }
        // Back and outside taps cannot cancel, so the agree button is the way out shown here.
        setCancelable(false)
        // 使 background 显示出来
        val trans = ColorDrawable(Color.BLACK)
        LogUtils.d("LoginContainerBackgroundOpacity = ${GameConfig.loginContainerBackgroundOpacity}")
        // Scales an opacity from 0 to 1 onto the 0 to 255 alpha range, truncating. For example,
        // 0.5 gives 127.
        val alpha = (GameConfig.loginContainerBackgroundOpacity * 255).toInt()
        LogUtils.d("alpha = $alpha")
        trans.alpha = alpha
        window?.setBackgroundDrawable(trans)
    }

    /**
     * Stretches the window to full screen so that the backdrop covers everything.
     */
    private fun initWindow() {
        val wlp = window?.attributes
        wlp?.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp?.height = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = wlp
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bean or any other subType uses the plain privacy layout.
        val contentViewId = when (mPopBoxBean?.subType) {
            1 -> R.layout.n_sdk_dialog_privacy_gdpr
            2 -> R.layout.n_sdk_dialog_privacy_esrb
            else -> R.layout.n_sdk_dialog_privacy
        }
        setContentView(contentViewId)
        initWindow()
        initView()
        // Called after the views are set up, on the same window whose attributes initWindow
        // changed.
        WindowUtils.hideSystemUI(window)
    }

    /**
     * When the dialog regains focus, the host activity's focus callback is called with true.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            mActivity.onWindowFocusChanged(true)
        }
    }

    fun setOnAgreePrivacyListener(listener: OnAgreePrivacyListener?) {
        mListener = listener
    }

    fun setPopBoxBean(popBoxBean: PopBoxBean?) {
        mPopBoxBean = popBoxBean
    }

    /**
     * super.show creates the dialog on its first call, so mContainer exists by the time the enter
     * animation starts.
     */
    override fun show() {
        super.show()
        val anim: Animation = AnimationUtils.loadAnimation(context, R.anim.n_sdk_in_bottom)
        mContainer?.startAnimation(anim)
    }
}
