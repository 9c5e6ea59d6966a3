// Stand-in for the YouTube Android Player API's YouTubePlayerView (com.google.android.youtube.player), which
// needs the YouTube app as its host. It plays nothing: its player only notes the video it is given.
package com.google.android.youtube.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class YouTubePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle), YouTubePlayer.Provider {

    /** Like the real view, reports the player on the main thread after the call returns. */
    fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        post {
            listener.onInitializationSuccess(this, object : YouTubePlayer {
                override fun cueVideo(videoId: String?) {
                    contentDescription = videoId
                }
            }, false)
        }
    }
}
