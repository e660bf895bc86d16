/*
 * Bridges YouTube player callbacks into an InterstitialAdDialog. Once the player is ready it is
 * muted, stored on the dialog, and given the dialog's video source. From then on, each reported
 * second is copied into the dialog's playbackPosition. A finished video is sent back to the start.
 * Errors and load progress are only logged.
 */
package com.wellevex.crosspromotion.ad.interstitial.view

import com.wellevex.crosspromotion.utils.CrossPromotionLog
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class InterstitialVideoListener(val view: InterstitialAdDialog) :
    AbstractYouTubePlayerListener() {

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        super.onCurrentSecond(youTubePlayer, second)
        // Keeps the dialog's playbackPosition in step with the player, one update per reported
        // second.
        view.playbackPosition = second
    }

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        super.onError(youTubePlayer, error)

        CrossPromotionLog.logError("播放时出错 onError $error")
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {
        super.onReady(youTubePlayer)
        CrossPromotionLog.logDebug("Mute the youtube play.")
        youTubePlayer.mute()
        CrossPromotionLog.logDebug("youtube on ready")
        // The player is stored on the dialog before any video loads, so the dialog holds it even
        // when adSourceData is null and nothing is loaded.
        view.youTubePlayer = youTubePlayer
        view.adSourceData?.also {
            youTubePlayer.loadVideo(it.displaySource, 0f)
        }
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
        CrossPromotionLog.logError("onYoutubeStateChange = $state")
        super.onStateChange(youTubePlayer, state)
        // Seeking to 0 on ENDED rewinds the video instead of leaving the player on its end screen.
        if (state == PlayerConstants.PlayerState.ENDED) {
            youTubePlayer.seekTo(0f)
        }
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {
        super.onVideoLoadedFraction(youTubePlayer, loadedFraction)
        CrossPromotionLog.logDebug( "onVideoLoadedFraction = $loadedFraction")
    }

}
