/*
 * Shows suggested games from a list of ChannelItem, with one card per game holding an icon, a name
 * and a localized play label. In init the adapter computes one card width from the screen width
 * and two dimension resources, and applies it to every inflated item layout. Each view holder
 * binds one item and sets a tap handler on the card. The handler logs an analytics event, then
 * opens the installed app, or the store app, or the store web page, in that order. The list comes
 * from setGames and may be null, which gives no rows.
 */
package com.wellevex.nosdk.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.ChannelItem
import com.wellevex.nosdk.utils.ImageUtils
import com.wellevex.nosdk.utils.LanguageUtils
import kotlin.math.roundToInt

class SuggestGameAdapter(private val context: Context) :
    RecyclerView.Adapter<SuggestGameAdapter.SuggestGameViewHolder>() {

    /**
     * Nullable on purpose: a null list counts as zero items.
     */
    private var games: List<ChannelItem>? = null

    private val itemWidth: Int

    init {
        val margin = context.resources.getDimension(R.dimen.n_sdk_margin_suggest_game_item)
        val screenWidth = DeviceUtils.getScreenWidth(context)
        val width = context.resources.getDimension(R.dimen.n_sdk_width_suggest_game_item)
        // Tells how many cards fit across the screen, with each card plus its margin taking one
        // slot.
        val columns = screenWidth/(width + margin)
        // Uses the natural width if at least 2.2 cards fit; otherwise about 2.2 cards are sized to
        // fill the screen. Example: a 1080 screen with width 300 and margin 20 gives 3.375 columns
        // and keeps 300. A 600 screen gives 1.875 columns, so the width becomes 600/2.2 - 20 ≈
        // 252.7, rounded to 253.
        itemWidth = if (columns >= 2.2) {
            width.roundToInt()
        } else {
            (screenWidth / 2.2 - margin).roundToInt()
        }
        LogUtils.d("计算出来的推荐游戏的宽度为：$width")
    }

    class SuggestGameViewHolder(private val context: Context, view: View) :
        RecyclerView.ViewHolder(view) {

        private val iconView = view.findViewById<ImageView>(R.id.iv_game_icon)
        private val nameView = view.findViewById<TextView>(R.id.tv_game_name)
        private val playView = view.findViewById<TextView>(R.id.tv_play_now)

        /**
         * A null item leaves the views untouched, and no click listener is set for it.
         */
        fun bind(item: ChannelItem?) {
            if (item != null) {
                nameView.text = item.gameName()
                playView.text = LanguageUtils.getString(R.string.n_sdk_button_play)
                itemView.setOnClickListener {
                    openGame(item, this@SuggestGameViewHolder, it)
                }
                ImageUtils.showImage(iconView, item.iconUrl())
            }
        }

        companion object {
            /**
             * Holds the holder's context through the holder parameter, because the companion has
             * no instance of its own.
             */
            private fun openGame(item: ChannelItem, holder: SuggestGameViewHolder, view: View) {
                BiLogger.logSdkEventWithParams("intersect_game", EventParams.reGameParams(item.gameId()))
                // The app opens directly only when its package is already installed.
                if (AppUtils.checkAppInstalled(holder.context, item.packageName())) {
                    AppUtils.openApp(holder.context, item.packageName())
                } else {
                    // Asks for the market page inside the Play Store package. A false result means
                    // that attempt failed.
                    val isSuccess =
                        AppUtils.goToMarket(
                            holder.context,
                            item.packageName(),
                            "com.android.vending"
                        )
                    // Falls back to the Play Store web page for the same package in an outside
                    // browser.
                    if (!isSuccess) {
                        AppUtils.goToOutsideWeb(
                            holder.context,
                            "https://play.google.com/store/apps/details?id=${item.packageName()}"
                        )
                    }
                }
            }
        }
    }

    /**
     * Only replaces the list reference; this method sends no change notification to the
     * RecyclerView.
     */
    fun setGames(games: List<ChannelItem>?) {
        this.games = games
    }

    override fun getItemCount() = games?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestGameViewHolder {
        val layoutId = R.layout.n_sdk_suggest_game_item
        val itemLayout = LayoutInflater.from(context)
            .inflate(layoutId, parent, false)
        // Each item is forced to the itemWidth computed in init, whatever width the layout file
        // declares.
        val params = itemLayout.layoutParams
        params.width = itemWidth
        itemLayout.layoutParams = params
        return SuggestGameViewHolder(context, itemLayout)
    }

    override fun onBindViewHolder(holder: SuggestGameViewHolder, position: Int) {
        // When the count is above zero the list is non-null, so get(position) reads a real row.
        holder.bind(games?.get(position))
    }

}
