/*
 * Shows a Bitmoji sticker picker, then finishes and hands the chosen sticker to the shared
 * ShareCallbacks listener. Intent extras set the container height, the search bar, the search
 * pills and an optional starting search. The fragment is built only when its library class is
 * present. Tapping the empty view closes the screen, and system UI is hidden each time the window
 * regains focus.
 */
package com.wellevex.nosdk.view.activity

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.wellevex.common.utils.ClassCheckUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ResourceUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.share.e.ShareCallbacks
import com.snapchat.kit.sdk.bitmoji.ui.BitmojiFragment
import com.snapchat.kit.sdk.bitmoji.ui.BitmojiFragmentSearchMode
import android.os.Bundle

class BitmojiStickerPickerActivity : FragmentActivity() {
    private lateinit var mBitmojiFragment: BitmojiFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_activity_bitmoji_kit_delegate)

        // Height in pixels for the container, or 600 when the extra is absent.
        val viewHeight = intent.getIntExtra("view_height", 600)
        findViewById<FrameLayout>(R.id.bitmoji_container).layoutParams.height = viewHeight

        val showSearchBar: Boolean = intent.getBooleanExtra("show_search_bar",true)
        val showSearchPills: Boolean = intent.getBooleanExtra("show_search_pills",true)
        val searchText: String? = intent.getStringExtra("search_text")
        findViewById<View>(R.id.empty_view).setOnClickListener {
            finish()
        }

        // Without the library, the screen stays open with an empty container, and only the empty
        // view closes it.
        if (!ClassCheckUtils.classIsExist("com.snapchat.kit.sdk.bitmoji.ui.BitmojiFragment")) {
            LogUtils.d("Cut the Bitmoji libs.")
            return
        }

        val builder = BitmojiFragment.Builder()
            .withShowSearchBar(showSearchBar)
            .withShowSearchPills(showSearchPills)

        val style =
            ResourceUtils.getStyleId(this, "OmniBitmojiStickerPickerTheme")
        // A positive id means the theme resource was found; otherwise the fragment keeps its
        // default theme.
        if (style > 0) {
            LogUtils.d("Set Bitmoji sticker picker fragment theme.")
            builder.withTheme(style)
        }

        mBitmojiFragment = builder.build()

        mBitmojiFragment.setOnBitmojiSelectedListener { bitmojiImageUri, resolvedImage ->
            finish()
            // The activity is finished first; if no listener is registered, the selection is
            // dropped.
            val listener = ShareCallbacks.instance.listener
            listener?.onBitmojiSelected(
                bitmojiImageUri,
                resolvedImage
            )
        }

        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.bitmoji_container, mBitmojiFragment).commit()
        // commit() is asynchronous, so non-blank search text is applied 250 ms later to give the
        // fragment time to attach.
        if (searchText != null && !searchText.isBlank()) {
            window.decorView.postDelayed({
                mBitmojiFragment.setSearchText(searchText, BitmojiFragmentSearchMode.SEARCH_RESULT_ONLY)
            }, 250)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            WindowUtils.hideSystemUI(window)
        }
    }
}
