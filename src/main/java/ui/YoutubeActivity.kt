/*
 * Shows one YouTube video on its own screen. onCreate inflates the layout, makes the status bar
 * transparent and makes the toolbar's back icon finish the activity. It then reads the video id
 * from the intent extra keyed by videoIdTag and initializes the player view with the API key, and
 * the video is cued once the player reports it is ready.
 */
package ui

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import common.extensions.string
import common.extensions.tintDrawable
import common.extensions.transparentStatusBar
import sk.azet.nehnutelnosti.R

class YoutubeActivity : YouTubeBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.youtube_view)
        transparentStatusBar()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // If the layout has no toolbar, the back icon setup is skipped.
        toolbar?.apply {
            navigationIcon = tintDrawable(R.drawable.ic_back_button, R.color.white)
            setNavigationOnClickListener { finish() }
        }
        // May be null when the extra is absent; it is passed to cueVideo unchanged.
        val videoId = intent.getStringExtra(videoIdTag)
        (findViewById<YouTubePlayerView>(R.id.youtube_player_view)).initialize(string(R.string.youtube_api_key),
                object : YouTubePlayer.OnInitializedListener {
                    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, restored: Boolean) {
                        // A restored player keeps its previous state, so the video is cued only on
                        // a fresh one; cueing loads the video without starting playback.
                        if (player != null && !restored) {
                            player.cueVideo(videoId)
                        }
                    }

                    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
                    }
                }
        )
    }
}
