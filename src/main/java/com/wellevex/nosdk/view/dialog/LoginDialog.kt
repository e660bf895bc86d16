/*
 * Shows a full-screen login chooser with one button per enabled login channel and an underlined
 * guest link below them, and marks the channel used last. onCreate sizes the window, tints the
 * container black at the configured opacity and builds the buttons in the order of
 * SdkConfigStore.channelItems. show and showWithAnimation re-read the last channel from
 * UserDataStore, move the recent mark and slide the container in. A click hands the chosen
 * ChannelType to channelListener, and then either dismisses the dialog or only hides the
 * container. Back slides the container out, dismisses the dialog and notifies backListener.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ToastUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.channel.ChannelListener
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.widget.LoginChannelButton
import com.wellevex.nosdk.widget.OmniLinearLayout
import com.wellevex.nosdk.widget.OmniTextView

class LoginDialog(
    activity: Activity,
    private val channelListener: ChannelListener?
) : BaseDialog(activity, R.style.NosdkFullscreenDialog) {
    /**
     * Each button field is filled only by initChannelButtons, so updateRecentMark and onStart
     * reach nothing before onCreate has run.
     */
    private var facebookButton: LoginChannelButton? = null
    private var googleButton: LoginChannelButton? = null
    private var accountButton: LoginChannelButton? = null
    private var snapChatButton: LoginChannelButton? = null
    private var extraButton: LoginChannelButton? = null
    private var guestButton: OmniTextView? = null
    private var channelContainer: OmniLinearLayout? = null
    private var backListener: BackListener? = null

    /**
     * Holds the channel id whose button shows the recent label; updateRecentMark compares it with
     * the stored value to decide whether the label must move.
     */
    private var recentChannelId = 0

    init {
        enableHideSystemUI = true
        recentChannelId = UserDataStore.getInstance().lastLoginChannelId
    }

    /**
     * Snapchat dismisses the whole dialog, while the other channels only hide the container,
     * leaving the dialog up so showWithAnimation can make the container visible again. The
     * listener hears the choice in both cases, but not in the pre-Lollipop Snapchat case.
     */
    private fun onChannelClicked(type: ChannelType, dialog: LoginDialog, view: View) {
        // This early return matches the branch in initChannelButtons that always shows the
        // Snapchat button below Lollipop, so that there a click only brings the hint.
        if (type == ChannelType.LOGIN_SNAP_CHAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastUtils.showToast(mActivity, getString(R.string.n_sdk_snapchat_tips))
            return
        }
        if (type == ChannelType.LOGIN_SNAP_CHAT) {
            dismiss()
        } else {
            channelContainer?.visibility = View.GONE
        }
        channelListener?.onChannelSelected(type)
    }

    private fun onGuestClicked(dialog: LoginDialog, view: View) {
        dialog.dismiss()
        channelListener?.onChannelSelected(ChannelType.LOGIN_GUEST)
    }

    private fun disableCanceledOnTouchOutside() {
        setCanceledOnTouchOutside(false)
    }

    private fun initChannelButtons() {
        LogUtils.e("Last = $recentChannelId")
        channelContainer = findViewById(R.id.layout_button_container)
        // Only the four handled channel types have entries; the lookups further down fall back to
        // 0 for anything else.
        val channelIconMap = HashMap<ChannelType, Int>()
        channelIconMap[ChannelType.LOGIN_FACE_BOOK] = R.drawable.n_sdk_channel_facebook_icon
        channelIconMap[ChannelType.LOGIN_GOOGLE_PLAY] = R.drawable.n_sdk_channel_google_icon
        channelIconMap[ChannelType.LOGIN_WELLEVEX_163] = R.drawable.n_sdk_channel_wellevex_icon
        channelIconMap[ChannelType.LOGIN_SNAP_CHAT] = R.drawable.n_sdk_channel_snapchat_icon
        val channelTextMap = HashMap<ChannelType, Int>()
        channelTextMap[ChannelType.LOGIN_FACE_BOOK] = R.string.n_sdk_login_fb
        channelTextMap[ChannelType.LOGIN_GOOGLE_PLAY] = R.string.n_sdk_login_gp
        channelTextMap[ChannelType.LOGIN_WELLEVEX_163] = R.string.n_sdk_login_wellevex
        channelTextMap[ChannelType.LOGIN_SNAP_CHAT] = R.string.n_sdk_login_snapchat
        val buttonHeight =
            mActivity.resources.getDimensionPixelSize(R.dimen.n_sdk_height_login_channel_button)
        // One params object serves every channel button, so each gets the same height and top
        // margin from the dimension resources.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight)
        params.topMargin =
            mActivity.resources.getDimensionPixelSize(R.dimen.n_sdk_margin_top_login_channel_button)
        // Items with a null channel are skipped, and any type other than the four in the when
        // keeps enableLogin false, so no button appears for it.
        for (item in SdkConfigStore.channelItems) {
            val type = item.channel
            if (type != null) {
                var enableLogin = false
                when (type) {
                    ChannelType.LOGIN_FACE_BOOK -> {
                        enableLogin = GameConfig.isEnableFacebookLogin
                    }
                    ChannelType.LOGIN_GOOGLE_PLAY -> {
                        enableLogin = GameConfig.isEnableGoogleLogin
                    }
                    ChannelType.LOGIN_WELLEVEX_163 -> {
                        enableLogin = GameConfig.isEnableWellevex163Login
                    }
                    ChannelType.LOGIN_SNAP_CHAT -> {
                        // Below Lollipop the button is always shown; a click there only shows a hint
                        enableLogin =
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !GameConfig.isEnableSnapChatLogin) {
                                true
                            } else {
                                GameConfig.isEnableSnapChatLogin
                            }
                    }
                    else -> {
                    }
                }
                LogUtils.d("Channel = $type, enableLogin = $enableLogin")
                if (enableLogin) {
                    val button = LoginChannelButton(mActivity)
                    val icon = channelIconMap[type] ?: 0
                    button.setChannelIcon(icon)
                    val channelTextId = channelTextMap[type] ?: 0
                    button.setChannelText(channelTextId)
                    button.setClickIntervalMillisecond(500)
                    button.setOnClickListener { view -> onChannelClicked(type, this, view) }
                    // The label is set against the id read in init; later changes are handled by
                    // updateRecentMark.
                    if (recentChannelId == type.channelId) {
                        button.setRecentTextVisibility(true)
                    }
                    channelContainer?.addView(button, params)
                    // If channelItems lists a type twice, both buttons are added but the field
                    // keeps only the later one, so the recent mark reaches only that one.
                    when (type) {
                        ChannelType.LOGIN_GOOGLE_PLAY -> {
                            googleButton = button
                        }
                        ChannelType.LOGIN_WELLEVEX_163 -> {
                            accountButton = button
                        }
                        ChannelType.LOGIN_FACE_BOOK -> {
                            facebookButton = button
                        }
                        ChannelType.LOGIN_SNAP_CHAT -> {
                            snapChatButton = button
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        // The guest link is added after the loop, whatever the config says, so it always sits
        // below the channel buttons.
        val guestTextView = OmniTextView(mActivity)
        guestTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        guestTextView.setText(getString(R.string.n_sdk_login_guest))
        guestTextView.setAutoLinkMask(Linkify.ALL)
        guestTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG)
        guestTextView.getPaint().setAntiAlias(true)
        guestTextView.setGravity(Gravity.CENTER)
        guestTextView.setTextColor(Color.WHITE)
        val padding: Int = DeviceUtils.dpToPx(mActivity, 1)
        guestTextView.setPadding(padding, padding, padding, padding)
        guestTextView.setOnClickListener { view -> onGuestClicked(this, view) }
        val guestParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        guestParams.topMargin = DeviceUtils.dpToPx(mActivity, 20)
        guestParams.gravity = Gravity.CENTER
        guestButton = guestTextView
        channelContainer?.addView(guestTextView, guestParams)
    }

    /**
     * Clears the label on the button for the old id, then shows it on the button for the new one.
     * Example: Google marked and the store now holds the Facebook id, so the Google label is
     * hidden, recentChannelId becomes the Facebook id and the Facebook label is shown. An id that
     * matches none of the four channels leaves no label visible.
     */
    private fun updateRecentMark() {
        if (recentChannelId == UserDataStore.getInstance().lastLoginChannelId) {
            return
        }
        if (recentChannelId == ChannelType.LOGIN_FACE_BOOK.channelId) {
            facebookButton?.setRecentTextVisibility(false)
        } else if (recentChannelId == ChannelType.LOGIN_GOOGLE_PLAY.channelId) {
            googleButton?.setRecentTextVisibility(false)
        } else if (recentChannelId == ChannelType.LOGIN_WELLEVEX_163.channelId) {
            accountButton?.setRecentTextVisibility(false)
        } else if (recentChannelId == ChannelType.LOGIN_SNAP_CHAT.channelId) {
            snapChatButton?.setRecentTextVisibility(false)
        }
        recentChannelId = UserDataStore.getInstance().lastLoginChannelId
        if (recentChannelId == ChannelType.LOGIN_FACE_BOOK.channelId) {
            facebookButton?.setRecentTextVisibility(true)
        } else if (recentChannelId == ChannelType.LOGIN_GOOGLE_PLAY.channelId) {
            googleButton?.setRecentTextVisibility(true)
        } else if (recentChannelId == ChannelType.LOGIN_WELLEVEX_163.channelId) {
            accountButton?.setRecentTextVisibility(true)
        } else if (recentChannelId == ChannelType.LOGIN_SNAP_CHAT.channelId) {
            snapChatButton?.setRecentTextVisibility(true)
        }
    }

    /**
     * Child clicks are blocked first so that nothing can be chosen while the container slides out;
     * dismiss runs only once the animation ends.
     */
    private fun dispatchDismiss() {
        channelContainer?.disableChildViewClick = true
        val anim = AnimationUtils.loadAnimation(context, R.anim.n_sdk_out_bottom)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) = Unit

            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) = Unit
        })
        channelContainer?.startAnimation(anim)
    }

    override fun dismiss() {
        super.dismiss()
        // After the dialog closes, the bitmap of the base dialog's background image source is
        // recycled if there is one.
        mBackgroundImgSource?.bitmap?.recycle()
    }

    /**
     * Repeats the steps of show without calling super.show, which brings back a container that a
     * channel click hid while the dialog stayed up.
     */
    fun showWithAnimation() {
        updateRecentMark()
        channelContainer?.visibility = View.VISIBLE
        channelContainer?.disableChildViewClick = false
        val anim = AnimationUtils.loadAnimation(context, R.anim.n_sdk_in_bottom)
        channelContainer?.startAnimation(anim)
    }

    /**
     * backListener is called right away and does not wait for the slide-out animation, which
     * dismisses the dialog later.
     */
    override fun onBackPressed() {
        dispatchDismiss()
        backListener?.onBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // The layout must be set before any findViewById here or in initChannelButtons.
        setContentView(R.layout.n_sdk_dialog_login)
        if (window != null) {
            val params = window.attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = params
            val containerBackground: Drawable = ColorDrawable(Color.BLACK)
            LogUtils.d("LoginContainerBackgroundOpacity = " + GameConfig.loginContainerBackgroundOpacity)
            // GameConfig.loginContainerBackgroundOpacity is used as a fraction of 255. Example:
            // 0.5 gives 127.5, truncated to 127.
            val alpha = (GameConfig.loginContainerBackgroundOpacity * 255).toInt()
            LogUtils.d("alpha = $alpha")
            containerBackground.alpha = alpha
            val containerView = findViewById<ConstraintLayout>(R.id.view_container)
            containerView.setBackgroundDrawable(containerBackground)
        }
        disableCanceledOnTouchOutside()
        // The buttons are built after the layout exists, since they are added to
        // layout_button_container.
        initChannelButtons()
        WindowUtils.hideSystemUI(window)
    }

    /**
     * Texts are reloaded on every start so that they follow the current string resources.
     */
    override fun onStart() {
        super.onStart()
        facebookButton?.refreshTexts()
        googleButton?.refreshTexts()
        accountButton?.refreshTexts()
        snapChatButton?.refreshTexts()
        extraButton?.refreshTexts()
        guestButton?.setText(getString(R.string.n_sdk_login_guest))
    }

    /**
     * Only a gain of focus is passed on to the activity; a loss is not forwarded.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            mActivity.onWindowFocusChanged(true)
        }
    }

    override fun show() {
        super.show()
        // The mark is updated on every show, because another login may have changed the stored
        // last channel since the previous one.
        updateRecentMark()
        channelContainer?.visibility = View.VISIBLE
        channelContainer?.disableChildViewClick = false
        val anim = AnimationUtils.loadAnimation(context, R.anim.n_sdk_in_bottom)
        channelContainer?.startAnimation(anim)
    }

    fun setBackListener(listener: BackListener?) {
        backListener = listener
    }

    interface BackListener {
        fun onBack()
    }
}
