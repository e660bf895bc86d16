/*
 * Exercises screens that run without a server: the login channel picker, the age gate, the privacy
 * popup in two variants, the personal data request and the Bitmoji sticker picker. Each test puts
 * its state into the static stores GameConfig, SdkConfigStore, UserDataStore or
 * BitmojiStickerLauncher. It then shows the screen on a bare Robolectric activity, idles the main
 * looper and reads views by id.
 */
package com.wellevex.nosdk.view

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.bean.ChannelServerConfig
import com.wellevex.nosdk.bean.GameLanguage
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnAgreePrivacyListener
import com.wellevex.nosdk.callback.OnBitmojiSelectedListener
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.share.snapchat.BitmojiStickerLauncher
import com.wellevex.nosdk.view.activity.BitmojiStickerPickerActivity
import com.wellevex.nosdk.view.dialog.AgeGateDialog
import com.wellevex.nosdk.view.dialog.LoginDialog
import com.wellevex.nosdk.view.dialog.PersonalDataDialog
import com.wellevex.nosdk.view.dialog.PrivacyDialog
import com.wellevex.nosdk.widget.LoginChannelButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The nosdk screens that need no server: login picker, age gate, privacy popup, data request, Bitmoji picker. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // Puts Google login back on and clears the channel list, the language and the Bitmoji
        // listener, since these static values outlive a test.
        SdkConfigStore.channelItems.clear()
        GameConfig.isEnableGoogleLogin = true
        GameConfig.gameLanguage = null
        BitmojiStickerLauncher.listener = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loginPickerListsTheEnabledChannelsMarksTheLastOneAndReturnsThePick() {
        listOf(ChannelType.LOGIN_FACE_BOOK, ChannelType.LOGIN_GOOGLE_PLAY, ChannelType.LOGIN_SNAP_CHAT).forEach {
            SdkConfigStore.channelItems.add(ChannelServerConfig().apply { channel = it })
        }
        // With Google login turned off in GameConfig, its listed channel gets no button.
        GameConfig.isEnableGoogleLogin = false
        // The last login channel being Facebook is what shows the recent tag on its button and on
        // no other.
        UserDataStore.getInstance().setLoginChannel(User.LOGIN_FACE_BOOK)
        val picks = mutableListOf<ChannelType>()
        val dialog = LoginDialog(activity) { picks += it }
        dialog.show()
        idle()

        val buttons = dialog.findViewById<ViewGroup>(R.id.layout_button_container)
        // Facebook and Snapchat, then the guest link: Google is turned off.
        assertEquals(3, buttons.childCount)
        val facebook = buttons.getChildAt(0) as LoginChannelButton
        assertEquals("Log in with Facebook", facebook.findViewById<TextView>(R.id.tv_channel).text.toString())
        assertTrue(facebook.findViewById<TextView>(R.id.tv_recent).isShown)
        assertFalse(buttons.getChildAt(1).findViewById<TextView>(R.id.tv_recent).isShown)

        // Picking a real channel reports it but leaves the picker open. The guest entry at index 2
        // reports LOGIN_GUEST and closes the picker.
        facebook.performClick()
        assertEquals(listOf(ChannelType.LOGIN_FACE_BOOK), picks)
        assertTrue(dialog.isShowing)
        buttons.getChildAt(2).performClick()
        assertEquals(ChannelType.LOGIN_GUEST, picks.last())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun ageGateWantsARowBeforeItConfirmsThatRow() {
        val items = listOf(AgeGateItem().apply { age = "Under 13"; type = 0 }, AgeGateItem().apply { age = "13+"; type = 2 })
        var confirmed: AgeGateItem? = null
        val dialog = AgeGateDialog(activity, items)
        dialog.setOnConfirmListener { confirmed = it }
        dialog.show()
        idle()
        val rows = dialog.findViewById<LinearLayout>(R.id.line_selector_container)
        assertEquals("13+", rows.getChildAt(1).findViewById<TextView>(R.id.tv_lable).text.toString())

        val confirm = dialog.findViewById<Button>(R.id.btn_confirm)
        // Confirming with no row chosen shows a toast and calls no listener.
        confirm.performClick()
        idle()
        assertEquals("Tap an age group first.", ShadowToast.getTextOfLatestToast())
        assertNull(confirmed)

        // Tapping a row selects it. Confirm then hands back that same item object and closes the
        // dialog.
        rows.getChildAt(1).performClick()
        confirm.performClick()
        assertSame(items[1], confirmed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun privacyPopupLinksTheTermsKeepsTheMailChoiceAndShowsTheVariants() {
        // subType 1 is the variant with the data-processing text and the terms links.
        // showMailAllow 1 shows the mail checkbox, which starts unticked because defaultMailAllow
        // is 0.
        val bean = PopBoxBean().apply {
            subType = 1; showMailAllow = 1; defaultMailAllow = 0
            url_1 = "https://terms.example/eula"; url_2 = "https://terms.example/privacy"
        }
        var agreed: PopBoxBean? = null
        val gdpr = PrivacyDialog(activity)
        gdpr.setPopBoxBean(bean)
        gdpr.setOnAgreePrivacyListener(object : OnAgreePrivacyListener {
            override fun onAgree(popBox: PopBoxBean?) {
                agreed = popBox
            }
        })
        gdpr.show()
        idle()
        assertTrue(gdpr.findViewById<TextView>(R.id.tv_gdpr_text).text.startsWith("We process your data"))
        val content = gdpr.findViewById<TextView>(R.id.tv_content).text as Spanned
        // Both URLs become link spans in the content text, in url_1 then url_2 order.
        assertEquals(listOf("https://terms.example/eula", "https://terms.example/privacy"),
            content.getSpans(0, content.length, URLSpan::class.java).map { it.url })
        // Ticking the box writes 1 into the bean's defaultMailAllow, and the agree listener later
        // receives that same object.
        gdpr.findViewById<CheckBox>(R.id.mail_check_box).performClick()
        gdpr.findViewById<TextView>(R.id.btn_agree).performClick()
        // Advancing the main looper by a second lets posted or delayed work after agree run before
        // the checks.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertSame(bean, agreed)
        assertEquals(1, bean.defaultMailAllow)
        assertFalse(gdpr.isShowing)

        // ESRB: the agreement page in the game's language, from the assets.
        GameConfig.gameLanguage = GameLanguage.GERMAN
        val esrb = PrivacyDialog(activity)
        // subType 2 loads a local page chosen by GameConfig.gameLanguage, here the German file.
        esrb.setPopBoxBean(PopBoxBean().apply { subType = 2 })
        esrb.show()
        idle()
        val page = shadowOf(esrb.findViewById<WebView>(R.id.webview_esrb)).lastLoadedUrl
        assertEquals("file:///android_asset/web/ESRP/agreement_esrp_german.html", page)
        // Opening the asset throws if the file is not packaged, so this proves the URL points at a
        // real page.
        activity.assets.open(page.removePrefix("file:///android_asset/")).close()
        // This variant hides the mail checkbox.
        assertFalse(esrb.findViewById<android.view.View>(R.id.mail_check_container).isShown)
    }

    @Test
    fun dataRequestShowsTheAccountAndPinThenOpensTheRequestPage() {
        UserDataStore.getInstance().setUser(User().apply { accountId = "a-7"; token = "tk" })
        GameConfig.gameId = 1001
        val dialog = PersonalDataDialog(activity)
        dialog.setPinCode("4321")
        dialog.show()
        idle()
        assertEquals("Account id: a-7", dialog.findViewById<TextView>(R.id.tv_wellevex_id).text.toString())
        // The PIN label shows the value given to setPinCode after a "PIN: " prefix.
        assertEquals("PIN: 4321", dialog.findViewById<TextView>(R.id.tv_pin).text.toString())

        // Confirm starts an ACTION_VIEW at personalDataRequestUrl with the game id and the current
        // account id as its query, here gameID=1001&aid=a-7.
        dialog.findViewById<TextView>(R.id.tv_sure).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(EnvApiManager.personalDataRequestUrl + "?gameID=1001&aid=a-7", browser.dataString)
    }

    @Test
    fun bitmojiPickerHandsThePickedStickerToTheListenerAndCloses() {
        var picked: String? = null
        BitmojiStickerLauncher.listener = object : OnBitmojiSelectedListener {
            override fun onBitmojiSelected(bitmojiId: String, drawable: Drawable) {
                picked = bitmojiId
            }
        }
        // Launching only starts BitmojiStickerPickerActivity through an intent, which Robolectric
        // records. The test builds the activity from that intent itself. The last argument, 500,
        // comes back as the container height.
        BitmojiStickerLauncher.launchStickerPicker(activity, true, true, "thanks", 500)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(BitmojiStickerPickerActivity::class.java.name, intent.component!!.className)

        val picker = Robolectric.buildActivity(BitmojiStickerPickerActivity::class.java, intent).setup().get()
        // The stickers appear after a delay, and advancing 300 ms of main-looper time runs that
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val container = picker.findViewById<FrameLayout>(R.id.bitmoji_container)
        assertEquals(500, container.layoutParams.height)
        // The search text keeps the one sticker that matches it.
        val stickers = container.getChildAt(0) as ViewGroup
        assertEquals(1, stickers.childCount)
        // Clicking the one sticker passes its id to the listener and finishes the picker.
        stickers.getChildAt(0).performClick()
        assertEquals("https://sdk.bitmoji.example/sticker/thanks", picked)
        assertTrue(picker.isFinishing)
    }
}
