/*
 * Shows a full-screen personal center over the game activity, where the signed-in user sees their
 * profile, links more login channels, opens account settings, logs out and browses suggested
 * games. onCreate stretches the window, creates a PersonalCenterPresenter and builds the views.
 * onStart asks the presenter for account data and the game list. The presenter answers through the
 * LoginViewCallback methods, which enable or disable channel buttons, fill the header and show or
 * hide suggestions. User data is read from UserDataStore each time, while linkedChannelIds and
 * guestSwitchHidden keep the last known linked channels and logout visibility; game listeners
 * receive link results and confirmed account switches.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.NotchUtils
import com.wellevex.common.utils.ToastUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.ChannelUserInfo
import com.wellevex.nosdk.bean.GameLanguage
import com.wellevex.nosdk.bean.LoginMode
import com.wellevex.nosdk.bean.ChannelItem
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnLinkChannelListener
import com.wellevex.nosdk.callback.OnSwitchAccountListener
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.manager.PrivacyManager
import com.wellevex.nosdk.utils.ImageUtils
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.view.LoginViewCallback
import com.wellevex.nosdk.view.adapter.SuggestGameAdapter
import com.wellevex.nosdk.view.presenter.PersonalCenterPresenter
import com.wellevex.nosdk.widget.LoginChannelButton

import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The activity serves as the dialog owner and as the context for the presenter, adapter and
 * channel buttons. Notch and orientation handling use the inherited mActivity instead.
 */
class PersonalCenterDialog(private val activity: Activity) :
    BaseDialog(activity, R.style.NosdkPersonalDialog),
    LoginViewCallback {

    /**
     * Read once when the dialog is constructed, so a later gamesSwitch change does not affect this
     * instance. Only the value 1 turns suggestions on.
     */
    private val suggestEnabled = SdkConfigStore.gamesSwitch == 1
    /**
     * Created in onCreate and set back to null in dismiss, so every presenter call here goes
     * through ?. and is skipped once the dialog is dismissed.
     */
    private var presenter: PersonalCenterPresenter? = null
    /**
     * Becomes true when any game list arrives, even an empty one, and false again on onFailure.
     * onStart fetches only while it is false, so a failed fetch is retried on the next start.
     */
    private var hasSuggestGames = false
    private var presenterRef: LoadingDialog? = null
    private var suggestAdapter: SuggestGameAdapter? = null
    private var linkChannelListener: OnLinkChannelListener? = null
    private var switchAccountListener: OnSwitchAccountListener? = null
    /**
     * Created on the first user info or settings click and reused afterwards.
     */
    private var personalInfoDialog: PersonalInfoDialog? = null
    /**
     * The view_container view, whose FrameLayout margins are shifted to keep content clear of a
     * notch.
     */
    private var contentContainer: ViewGroup? = null
    /**
     * Computed by updateGuestSwitchVisibility. It also decides whether PersonalInfoDialog shows
     * its logout entry.
     */
    private var guestSwitchHidden = false
    /**
     * Notch size in pixels found by adjustForNotch. onOrientationChanged reuses it as the top
     * margin for non-landscape rotations, and it stays 0 when no notch is found.
     */
    private var notchInset = 0

    private var emailCollectTips: TextView? = null
    private var channelIcon: ImageView? = null
    private var settingButton: View? = null
    private var userInfoView: View? = null
    private var userIconView: ImageView? = null
    private var linkChannelView: ScrollView? = null
    private var suggestGameList: RecyclerView? = null
    private var backButton: TextView? = null
    private var suggestTitle: TextView? = null
    private var switchAccountView: TextView? = null
    private var userAccountText: TextView? = null
    private var userNameText: TextView? = null
    /**
     * These buttons are built at runtime in initView from SdkConfigStore.channelItems. Any of them
     * stays null when its channel is not configured or the age gate hides linking, so all access
     * goes through ?.
     */
    private var facebookButton: LoginChannelButton? = null
    private var googleButton: LoginChannelButton? = null
    private var wellevexButton: LoginChannelButton? = null
    private var snapchatButton: LoginChannelButton? = null
    private var lineButton: LoginChannelButton? = null
    /**
     * Channel ids linked to the account, replaced as a whole from each channel user map the
     * presenter delivers.
     */
    private val linkedChannelIds = hashSetOf<Int>()
    /**
     * Language in effect when the texts were last set. onStart compares it with
     * GameConfig.gameLanguage to decide whether to refresh them.
     */
    private var gameLanguage: GameLanguage? = GameConfig.gameLanguage

    init {
        // Set in the constructor, so it is already in place before any lifecycle method of the
        // dialog runs.
        enableHideSystemUI = true
    }

    /**
     * Moves contentContainer away from a notch and stores the inset in notchInset. With rotation
     * 90 the container gets a left margin equal to the left inset, with rotation 270 no margin,
     * and otherwise a top margin equal to the top inset. For example, a top inset of 80 px in
     * portrait gives a top margin of 80 and notchInset 80.
     */
    private fun adjustForNotch() {
        // 刘海屏的兼容处理
        val rotation = mActivity.windowManager.defaultDisplay.rotation
        // 如果大于9，代表设备的系统版本号>=9
        if (Build.VERSION.SDK_INT >= 28) {
            // rootWindowInsets is null while the decor view is not attached to a window. In that
            // case neither the margins nor notchInset change.
            val displayCutout = mActivity.window.decorView.rootWindowInsets?.displayCutout
            if (displayCutout != null) {
                LogUtils.d("Handle API >= Android P Notch.")
                // The container must sit in a FrameLayout, because the cast fails for other layout
                // params. A null container gives null params, and every setMargins call is then
                // skipped.
                val params = contentContainer?.layoutParams as FrameLayout.LayoutParams?
                when (rotation) {
                    // 手机水平，刘海在右边
                    Surface.ROTATION_270 -> {
                        params?.setMargins(0, 0, 0, 0)
                        // The margin is cleared, but notchInset still records the right inset.
                        // onOrientationChanged later applies that value as a top margin if the
                        // device turns to a non-landscape rotation.
                        notchInset = displayCutout.safeInsetRight
                    }

                    // 手机水平，刘海在左边
                    Surface.ROTATION_90 -> {
                        params?.setMargins(displayCutout.safeInsetLeft, 0, 0, 0)
                        notchInset = displayCutout.safeInsetLeft
                    }

                    else -> {
                        params?.setMargins(0, displayCutout.safeInsetTop, 0, 0)
                        notchInset = displayCutout.safeInsetTop
                    }
                }
                // Reassigning the params makes the view apply the new margins on its next layout.
                contentContainer?.layoutParams = params
            }
        } else {
            // Below API 28 no cutout geometry is read, so the status bar height serves as the
            // notch size for every rotation.
            if (NotchUtils.hasNotchInScreenUnderAndroidP(mActivity)) {
                LogUtils.d("Handle API < Android P Notch.")
                notchInset = DeviceUtils.getStatusBarHeight(mActivity)
                val params = contentContainer?.layoutParams as FrameLayout.LayoutParams?
                when (rotation) {
                    // 手机水平，刘海在右边
                    Surface.ROTATION_270 -> {
                        params?.setMargins(0, 0, 0, 0)
                    }

                    // 手机水平，刘海在左边
                    Surface.ROTATION_90 -> {
                        params?.setMargins(notchInset, 0, 0, 0)
                    }

                    else -> {
                        params?.setMargins(0, notchInset, 0, 0)
                    }
                }
                contentContainer?.layoutParams = params
            }
        }
    }

    /**
     * Releases and drops the presenter before the dialog closes, so later presenter?. calls on
     * this instance are skipped.
     */
    override fun dismiss() {
        presenter?.release()
        presenter = null
        presenterRef = null
        super.dismiss()
    }

    /**
     * Stretches the window to match_parent both ways with a colored background, creates the
     * presenter and then builds the views. Account data itself is loaded later, in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_dialog_personal_center)
        window?.let {
            val params = it.attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = params
            it.setBackgroundDrawableResource(R.color.n_sdk_wellevex_red)
        }
        presenter = PersonalCenterPresenter(this, activity)
        initView()
        WindowUtils.hideSystemUI(window)
        // 刘海屏兼容处理
        if (DeviceUtils.isLandscape(mActivity) && NotchUtils.hasNotchInScreen(mActivity)) {
            enableObservedOrientationChanged()
        }
    }

    /**
     * Landscape rotations clear all margins, and any other rotation gets a top margin of
     * notchInset. Unlike adjustForNotch, rotation 90 gets no left margin here. The value is
     * matched against Surface rotation constants, so a degree value other than 0 or the constants'
     * own numbers falls into the else branch.
     */
    override fun onOrientationChanged(orientation: Int) {
        super.onOrientationChanged(orientation)
        LogUtils.d("onOrientationChanged $orientation")
        val params = contentContainer?.layoutParams as FrameLayout.LayoutParams?
        when (orientation) {
            // 手机水平
            Surface.ROTATION_270, Surface.ROTATION_90 -> {
                params?.setMargins(0, 0, 0, 0)
            }

            else -> {
                params?.setMargins(0, notchInset, 0, 0)
            }
        }
        contentContainer?.layoutParams = params
    }

    override fun onStart() {
        super.onStart()
        // Account loading is posted on the decor view with a 10 ms delay, so it runs on the main
        // thread after onStart has returned.
        window?.decorView?.postDelayed({ presenter?.loadAccountInfo() }, 10)
        if (suggestEnabled && !hasSuggestGames) {
            presenter?.fetchGames()
        }
        // 语言发生变化，更新未绑定的渠道中的文本
        if (gameLanguage != GameConfig.gameLanguage || (GameConfig.gameLanguage == GameLanguage.SYSTEM && LanguageUtils.getLocale() != Locale.getDefault())) {
            LogUtils.d("语言发生变化，需要更新文本")
            refreshTexts()
            gameLanguage = GameConfig.gameLanguage
        }
        adjustForNotch()
    }

    /**
     * @param channelType 绑定渠道
     */
    fun linkChannel(channelType: ChannelType?) {
        // Public entry for the game to start linking a channel. A null type reports PARAM_ERROR
        // with channel id -1 to the link listener and skips the presenter. Before onCreate or
        // after dismiss, a non-null type does nothing.
        channelType?.let {
            presenter?.bindChannel(channelType)
        } ?: run {
            linkChannelListener?.onFailure(-1, SDK_CALLBACK_CODES.PARAM_ERROR, "channelType is null.")
        }
    }

    fun setOnLinkChannelListener(listener: OnLinkChannelListener?) {
        this.linkChannelListener = listener
    }

    /**
     * The switch listener also works as an opt-in: onCode asks the player only when one is set,
     * and onResult uses it to skip a toast for guests.
     */
    fun setOnSwitchAccountListener(listener: OnSwitchAccountListener?) {
        this.switchAccountListener = listener
    }

    /**
     * Builds PersonalInfoDialog once; its confirm action closes this dialog and logs out with the
     * source user_center. A click while it is already showing returns early. The logout entry
     * visibility is set from guestSwitchHidden before every show, so it follows the latest linked
     * channel state.
     */
    private fun showLogoutDialog() {
        if (personalInfoDialog == null) {
            personalInfoDialog = PersonalInfoDialog(activity) {
                dismiss()
                OmniSdkApiManager.getInstance().logout("user_center")
            }
            personalInfoDialog?.setDialogInterface(this)
        }
        if (personalInfoDialog?.isShowing == true) {
            return
        }
        personalInfoDialog?.setLogoutVisibility(if (guestSwitchHidden) View.GONE else View.VISIBLE)
        personalInfoDialog?.show()
    }

    /**
     * Reapplies every language-dependent text after a language change: channel button labels,
     * suggestion items through a full adapter rebind, the fixed labels and the greeting.
     */
    private fun refreshTexts() {
        facebookButton?.refreshTexts()
        googleButton?.refreshTexts()
        wellevexButton?.refreshTexts()
        snapchatButton?.refreshTexts()
        lineButton?.refreshTexts()
        suggestAdapter?.notifyDataSetChanged()
        backButton?.text = getString(R.string.n_sdk_exit)
        suggestTitle?.text = getString(R.string.n_sdk_suggest_game_title)
        val user = UserDataStore.instance.getUser()
        // Guests get the guest greeting, and a blank channel name falls back to the generic
        // greeting. As in refreshUserInfo, LOGIN_WELLEVEX_163 users always get the generic greeting.
        userNameText?.text = if (user?.loginChannel == ChannelType.LOGIN_GUEST.channelId) getString(R.string.n_sdk_welcome_guest_player) else if (user?.loginChannel == ChannelType.LOGIN_WELLEVEX_163.channelId) getString(R.string.n_sdk_welcome_player) else if (user?.channelUserName.isNullOrBlank()) getString(R.string.n_sdk_welcome_player) else user?.channelUserName
        switchAccountView?.text = getString(R.string.n_sdk_logout)
    }

    /**
     * Any failure reported here hides the suggestion section and clears hasSuggestGames, so the
     * next onStart fetches again.
     */
    override fun onFailure(channelId: Int, errorMessage: String?) {
        // 某些错误查询游戏失败，不展示游戏推荐
        this.hasSuggestGames = false
        suggestTitle?.visibility = View.GONE
        suggestGameList?.visibility = View.GONE
    }

    /**
     * A null or empty list still counts as loaded and sets hasSuggestGames, so no refetch happens.
     * Only the views are hidden in that case.
     */
    override fun onChannelsLoaded(channelItems: List<ChannelItem>?) {
        this.hasSuggestGames = true
        if (channelItems.isNullOrEmpty()) {
            suggestTitle?.visibility = View.GONE
            suggestGameList?.visibility = View.GONE
        } else {
            suggestTitle?.visibility = View.VISIBLE
            suggestGameList?.visibility = View.VISIBLE
            suggestAdapter?.setGames(channelItems)
            suggestAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * First resets every channel button to enabled with its link label. Then it disables and
     * relabels only the button for the user's login channel. A guest matches no branch, so all
     * buttons stay enabled.
     */
    override fun onUserLoaded(user: User) {
        facebookButton?.isEnabled = true
        facebookButton?.setChannelText(R.string.n_sdk_link_fb)
        googleButton?.isEnabled = true
        googleButton?.setChannelText(R.string.n_sdk_link_google)
        wellevexButton?.isEnabled = true
        wellevexButton?.setChannelText(R.string.n_sdk_link_wellevex)
        snapchatButton?.isEnabled = true
        snapchatButton?.setChannelText(R.string.n_sdk_link_snapchat)
        lineButton?.isEnabled = true
        lineButton?.setChannelText(R.string.n_sdk_link_line)
        if (user.loginChannel == ChannelType.LOGIN_FACE_BOOK.channelId) {
            facebookButton?.isEnabled = false
            facebookButton?.setChannelText(R.string.n_sdk_had_link_fb)
        } else if (user.loginChannel == ChannelType.LOGIN_GOOGLE_PLAY.channelId) {
            googleButton?.isEnabled = false
            googleButton?.setChannelText(R.string.n_sdk_had_link_google)
        } else if (user.loginChannel == ChannelType.LOGIN_WELLEVEX_163.channelId) {
            wellevexButton?.isEnabled = false
            wellevexButton?.setChannelText(R.string.n_sdk_had_link_wellevex)
        } else if (user.loginChannel == ChannelType.LOGIN_SNAP_CHAT.channelId) {
            snapchatButton?.isEnabled = false
            snapchatButton?.setChannelText(R.string.n_sdk_had_link_snapchat)
        }
    }

    /**
     * Guest status is read before anything is refreshed. A null map leaves the previous linked set
     * and button states untouched. Otherwise the linked set and logout visibility are always
     * updated, and only button marking is skipped for a guest whose game config hides linked
     * channels. Buttons are only disabled here, never re-enabled.
     */
    override fun onChannelUsersLoaded(channelUsers: MutableMap<Int, ChannelUserInfo>?) {
        val currentUser = UserDataStore.instance.getUser()
        val isGuest = currentUser?.loginChannel == ChannelType.LOGIN_GUEST.channelId
        refreshUserInfo()
        if (channelUsers != null) {
            val channelIds = channelUsers.keys
            // 更新当前已关联的渠道
            linkedChannelIds.clear()
            linkedChannelIds.addAll(channelIds)
            updateGuestSwitchVisibility()
            // 如果当前渠道为游客，而且游戏不允许展示关联的渠道信息 则不展示已绑定的渠道。
            if (isGuest && !GameConfig.isShowLinkedChannelInfoWithGuest) {
                LogUtils.d("Current channel is guest and isShowLinkedChannelInfoWithGuest is false.Don't show the linked channel.")
            } else {
                LogUtils.d("Show the linked channel.isGuest=$isGuest, isShowLinkedChannelInfoWithGuest=${GameConfig.isShowLinkedChannelInfoWithGuest}")
                channelIds.forEach{
                    markChannelLinked(it)
                }
            }
        }
    }

    /**
     * A resultCode of 2 for a guest skips the toast, but only when a switch listener is set. Every
     * other case toasts desc; for example, code 2 for a Google user still toasts. The link
     * listener receives the result in all cases.
     */
    override fun onResult(channelId: Int, resultCode: Int, desc: String?) {
        if (resultCode == 2) {
            val currentUser = UserDataStore.instance.getUser()
            if (currentUser?.loginChannel == ChannelType.LOGIN_GUEST.channelId && switchAccountListener != null) {
                // 游客状态下绑定正式账号，该账号已经是老账号，并且有了对话框提示，所以不重复Toast提示
                LogUtils.d("游客状态下绑定正式账号，该账号已经是老账号，并且有了对话框提示，所以不重复Toast提示")
            } else {
                ToastUtils.showToast(context, desc)
            }
        } else {
            ToastUtils.showToast(context, desc)
        }
        linkChannelListener?.onFailure(channelId, resultCode, desc)
    }

    /**
     * 询问玩家是否切换账号，确认后回调给游戏
     */
    override fun onCode(currentUserCode: Int) {
        if (switchAccountListener == null) {
            LogUtils.d("游戏不监听切换账号状态，不弹窗")
            return
        }
        // On confirm, the tips dialog and this dialog both close before the game receives
        // currentUserCode. Cancel only closes the tips dialog and reports nothing.
        val builder = AlertDialog.Builder(context, R.style.NosdkTipsDialogTheme)
        builder.setMessage(getString(R.string.n_sdk_switch_account_tips))
        builder.setPositiveButton(getString(R.string.n_sdk_sure)) { dialog, _ ->
            dialog.dismiss()
            dismiss()
            switchAccountListener?.onSwitchAccount(currentUserCode)
        }
        builder.setNegativeButton(getString(R.string.n_sdk_cancel), null)
        builder.show()
    }

    /**
     * Toasts and notifies the game listener before the view is updated. The just-linked channelId
     * is marked even if the map leaves it out. When a map is present it replaces the linked set.
     * Unlike onChannelUsersLoaded, linked buttons are marked here for guests too, whatever
     * isShowLinkedChannelInfoWithGuest says.
     */
    override fun onLoginSuccess(channelId: Int, channelUsers: MutableMap<Int, ChannelUserInfo>?, loginData: ChannelLoginData) {
        ToastUtils.showToast(context, getString(R.string.n_sdk_link_success))
        linkChannelListener?.onSuccess(channelId, channelUsers, loginData)
        refreshUserInfo()
        markChannelLinked(channelId)
        if (channelUsers != null) {
            linkedChannelIds.clear()
            linkedChannelIds.addAll(channelUsers.keys)
            updateGuestSwitchVisibility()
            channelUsers.keys.forEach {
                markChannelLinked(it)
            }
        }
    }

    /**
     * @param channelId 登录成功的渠道、刚刚绑定过的渠道
     */
    private fun markChannelLinked(channelId: Int) {
        // Disables the button for the given id and shows its already-linked label. An id without a
        // matching built button, including the guest id, changes nothing, and repeating an id has
        // no further effect.
        if (channelId == ChannelType.LOGIN_FACE_BOOK.channelId) {
            facebookButton?.isEnabled = false
            facebookButton?.setChannelText(R.string.n_sdk_had_link_fb)
        } else if (channelId == ChannelType.LOGIN_GOOGLE_PLAY.channelId) {
            googleButton?.isEnabled = false
            googleButton?.setChannelText(R.string.n_sdk_had_link_google)
        } else if (channelId == ChannelType.LOGIN_WELLEVEX_163.channelId) {
            wellevexButton?.isEnabled = false
            wellevexButton?.setChannelText(R.string.n_sdk_had_link_wellevex)
        } else if (channelId == ChannelType.LOGIN_SNAP_CHAT.channelId) {
            snapchatButton?.isEnabled = false
            snapchatButton?.setChannelText(R.string.n_sdk_had_link_snapchat)
        }
    }

    /**
     * Does nothing when no user is stored. Otherwise it highlights only the login channel's
     * button, loads the avatar as a circle with a default icon, and sets the greeting, the account
     * line and the channel icon.
     */
    private fun refreshUserInfo() {
        val user: User? = UserDataStore.instance.getUser()
        user?.let {
            // 清空所有按钮选中状态
            facebookButton?.setSelected(false)
            googleButton?.setSelected(false)
            wellevexButton?.setSelected(false)
            snapchatButton?.setSelected(false)
            lineButton?.setSelected(false)
            if (user.loginChannel == ChannelType.LOGIN_FACE_BOOK.channelId) {
                facebookButton?.setSelected(true)
            } else if (user.loginChannel == ChannelType.LOGIN_GOOGLE_PLAY.channelId) {
                googleButton?.setSelected(true)
            } else if (user.loginChannel == ChannelType.LOGIN_WELLEVEX_163.channelId) {
                wellevexButton?.setSelected(true)
            } else if (user.loginChannel == ChannelType.LOGIN_SNAP_CHAT.channelId) {
                snapchatButton?.setSelected(true)
            }
            userIconView?.let { imageView ->
                ImageUtils.showCircleImage(imageView, user.channelUserIconUrl, R.drawable.n_sdk_default_user_icon)
            }
            // LOGIN_WELLEVEX_163 users always get the generic greeting, whatever their channel name
            // is.
            userNameText?.text = if (user.loginChannel == ChannelType.LOGIN_GUEST.channelId) getString(R.string.n_sdk_welcome_guest_player) else if (user.loginChannel == ChannelType.LOGIN_WELLEVEX_163.channelId) getString(R.string.n_sdk_welcome_player) else
                if (user.channelUserName.isNullOrBlank()) getString(R.string.n_sdk_welcome_player)
                else user.channelUserName
            // 显示账号
            val userAccount = user.channelUserAccount

            // 禁止授权时不显示账号
            if (!userAccount.isNullOrBlank() && (user.loginChannel == ChannelType.LOGIN_WELLEVEX_163.channelId || !PrivacyManager.isOptOut(context))) {
                // Reached when the account text is not blank and either the user signed in with
                // LOGIN_WELLEVEX_163 or privacy opt-out is off. A LOGIN_WELLEVEX_163 account is
                // therefore shown even under opt-out.
                userAccountText?.visibility = View.VISIBLE
                userAccountText?.text = user.channelUserAccount
            } else {
                userAccountText?.visibility = View.GONE
            }
            // Channels without a drawable map to 0, which hides the icon; a guest, for example,
            // gets no channel icon.
            val iconRes = when(user.loginChannel) {
                ChannelType.LOGIN_FACE_BOOK.channelId -> R.drawable.n_sdk_channel_facebook_icon
                ChannelType.LOGIN_GOOGLE_PLAY.channelId -> R.drawable.n_sdk_channel_google_icon
                ChannelType.LOGIN_WELLEVEX_163.channelId -> R.drawable.n_sdk_channel_wellevex_icon
                ChannelType.LOGIN_SNAP_CHAT.channelId -> R.drawable.n_sdk_channel_snapchat_icon
                else -> 0
            }
            if (iconRes != 0) {
                channelIcon?.visibility = View.VISIBLE
                channelIcon?.setImageResource(iconRes)
            } else {
                channelIcon?.visibility = View.GONE
            }
        }
    }

    // UI
    private fun initView() {
        // Must run after setContentView in onCreate, since it looks views up in that layout. The
        // link container and, for TaiWan builds, the logo must exist, because they are used
        // without null checks.
        contentContainer = findViewById<ViewGroup>(R.id.view_container)
        emailCollectTips = findViewById<TextView?>(R.id.email_collect_sv)
        channelIcon = findViewById<ImageView?>(R.id.iv_current_login_channel_icon)
        settingButton = findViewById<View?>(R.id.iv_setting)
        userInfoView = findViewById<View?>(R.id.user_info_view)
        userIconView = findViewById<ImageView?>(R.id.iv_user_icon)
        linkChannelView = findViewById<ScrollView?>(R.id.link_channel_view)
        suggestGameList = findViewById<RecyclerView?>(R.id.rv_suggest_game)
        backButton = findViewById<TextView?>(R.id.tv_back)
        suggestTitle = findViewById<TextView?>(R.id.tv_suggest_title)
        switchAccountView = findViewById<TextView?>(R.id.tv_switch_account)
        userAccountText = findViewById<TextView?>(R.id.tv_user_account)
        userNameText = findViewById<TextView?>(R.id.tv_user_name)
        // With suggestions off, the section is hidden here once, and onStart never fetches, so it
        // stays hidden.
        if (!suggestEnabled) {
            suggestTitle?.visibility = View.GONE
            suggestGameList?.visibility = View.GONE
        }
        backButton?.text = getString(R.string.n_sdk_exit)
        suggestTitle?.text = getString(R.string.n_sdk_suggest_game_title)
        suggestAdapter = SuggestGameAdapter(activity)
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        suggestGameList?.layoutManager = layoutManager
        suggestGameList?.adapter = suggestAdapter

        // 设置推荐游戏列表内容之间的间距为 withInPixel 像素
        val withInPixel = activity.resources.getDimension(R.dimen.n_sdk_margin_suggest_game_item).roundToInt()
        val spaceItemDecoration = SuggestItemSpacing(withInPixel)
        suggestGameList?.addItemDecoration(spaceItemDecoration)
        backButton?.setOnClickListener{
            dismiss()
        }

        userInfoView?.setOnClickListener {
            showLogoutDialog()
        }
        settingButton?.setOnClickListener{
            showLogoutDialog()
        }

        // A stored age gate item marking a minor removes the whole link section and builds no
        // channel buttons. A missing item is handled like an adult.
        var ageGateIt = UserDataStore.instance.getAgeGateItem()
        if (ageGateIt != null && !ageGateIt.isAdult) {
            linkChannelView?.visibility = View.GONE
        } else {
            val linkChannelLayout = findViewById<LinearLayout>(R.id.linear_link_channel_container)
            // Icons and labels are defined for four channel types. A configured channel outside
            // them gets 0 for both, and that 0 is passed to the button as is.
            val channelIconMap: HashMap<ChannelType, Int> = HashMap<ChannelType, Int>(4).apply {
                put(ChannelType.LOGIN_FACE_BOOK, R.drawable.n_sdk_channel_facebook_icon)
                put(ChannelType.LOGIN_GOOGLE_PLAY, R.drawable.n_sdk_channel_google_icon)
                put(ChannelType.LOGIN_WELLEVEX_163, R.drawable.n_sdk_channel_wellevex_icon)
                put(ChannelType.LOGIN_SNAP_CHAT, R.drawable.n_sdk_channel_snapchat_icon)
            }

            val channelTextMap = hashMapOf<ChannelType, Int>().apply {
                put(ChannelType.LOGIN_FACE_BOOK, R.string.n_sdk_link_fb)
                put(ChannelType.LOGIN_GOOGLE_PLAY, R.string.n_sdk_link_google)
                put(ChannelType.LOGIN_WELLEVEX_163, R.string.n_sdk_link_wellevex)
                put(ChannelType.LOGIN_SNAP_CHAT, R.string.n_sdk_link_snapchat)
            }

            // One params object is shared by every button: full width, a fixed height from
            // resources and a 5 dp top margin.
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.resources.getDimensionPixelSize(R.dimen.n_sdk_height_link_channel_button)).apply {
                topMargin = DeviceUtils.dpToPx(activity, 5)
            }
            val channelItems = SdkConfigStore.channelItems
            // Buttons are added in the order of SdkConfigStore.channelItems, and items with a null
            // channel are skipped. A repeated channel type adds another button, and its field
            // keeps the last one.
            for (item in channelItems) {
                val channelType = item.channel
                if (channelType != null) {
                    val channelButton = LoginChannelButton(activity)
                    channelButton.setChannelText(channelTextMap[channelType] ?: 0)
                    channelButton.setChannelIcon(channelIconMap[channelType] ?: 0)
                    // The handler reads presenter at click time, so clicks after dismiss do
                    // nothing. Snapchat below LOLLIPOP only shows a tip.
                    channelButton.setOnClickListener {
                        if (channelType == ChannelType.LOGIN_SNAP_CHAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            ToastUtils.showToast(activity, getString(R.string.n_sdk_snapchat_tips))
                        } else {
                            presenter?.bindChannel(channelType)
                        }
                    }
                    // Only these four types are kept in fields, so later link and selection
                    // updates reach only them. Other types still get a button that can start a
                    // link.
                    when (channelType) {
                        ChannelType.LOGIN_FACE_BOOK -> facebookButton = channelButton
                        ChannelType.LOGIN_GOOGLE_PLAY -> googleButton = channelButton
                        ChannelType.LOGIN_WELLEVEX_163 -> wellevexButton = channelButton
                        ChannelType.LOGIN_SNAP_CHAT -> snapchatButton = channelButton
                        else -> {}
                    }
                    linkChannelLayout.addView(channelButton, layoutParams)
                }
            }
        }
        // Fills the header from the stored user right away, before onStart loads fresh account
        // data.
        refreshUserInfo()
        // 切换账号
        switchAccountView?.let { tv ->
            tv.text = getString(R.string.n_sdk_logout)
            // Assigning flags replaces all paint flags, so anti-aliasing has to be set again on
            // the next line.
            tv.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            tv.paint.isAntiAlias = true
            // Logout from this link asks for confirmation in a dialog that cannot be cancelled.
            // Confirm closes both dialogs and logs out with the same user_center source as the
            // settings dialog.
            tv.setOnClickListener {
                val builder = AlertDialog.Builder(activity, R.style.NosdkTipsDialogTheme).apply {
                    setMessage(getString(R.string.n_sdk_logout_dialog_message))
                    setPositiveButton(getString(R.string.n_sdk_sure)) { dialog, _ ->
                        dialog.dismiss()
                        dismiss()
                        OmniSdkApiManager.getInstance().logout("user_center")
                    }
                    setNegativeButton(getString(R.string.n_sdk_cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    setCancelable(false)
                }
                builder.show()
            }
        }
        // 台湾版隐藏logo
        if (GameConfig.isTaiWanSdk) {
            LogUtils.d("It's TaiWanSdk, personal center dialog, dismiss acme logo.")
            val wellevexLogo = findViewById<View>(R.id.iv_wellevex_logo)
            wellevexLogo.visibility = View.INVISIBLE
        }
        // The email collection tips are shown only when GameConfig.isAllowSellTips is true, and
        // hidden otherwise.
        if (GameConfig.isAllowSellTips) {
            emailCollectTips?.let {
                it.visibility = View.VISIBLE
                it.text = getString(R.string.n_sdk_email_collection_tips)
            }
        } else {
            emailCollectTips?.visibility = View.GONE
        }
    }

    private fun updateGuestSwitchVisibility() {
        // True only for a set holding exactly one id, the guest id. An empty set gives false and
        // keeps the logout entry visible.
        val guestOnly = linkedChannelIds.size == 1 && linkedChannelIds.contains(ChannelType.LOGIN_GUEST.channelId)
        // The logout entry is hidden only when all three conditions hold: the current user is a
        // guest, the linked set is exactly the guest channel, and either the consent mode is
        // GUEST_AUTO_LOGIN_MODE or guestLogoutSwitch is 0. For example, a linked set of guest plus Google
        // keeps it visible.
        guestSwitchHidden = UserDataStore.instance.getUser()?.loginChannel == ChannelType.LOGIN_GUEST.channelId && guestOnly &&
            (SdkConfigStore.loginMode == LoginMode.GUEST_AUTO_LOGIN_MODE ||
            SdkConfigStore.guestLogoutSwitch == 0)
        // The new value also applies to the PersonalInfoDialog logout entry the next time
        // showLogoutDialog runs.
        switchAccountView?.visibility = if (guestSwitchHidden) View.GONE else View.VISIBLE
    }

    /**
     * Spaces the items of the horizontal suggestion list, using a pixel offset fixed at
     * construction.
     */
    class SuggestItemSpacing(private val withInPixel: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view);
            outRect.left = withInPixel
            outRect.bottom = withInPixel
            // Each item gets a left and bottom offset of withInPixel, except the first item, which
            // gets no left offset. With withInPixel 12, position 0 gets left 0, while positions 1,
            // 2, 3 and 4 get left 12. A view with no adapter position gives -1, so it keeps the
            // left offset.
            if (position == 0) {
                outRect.left = 0
            }
        }
    }
}
