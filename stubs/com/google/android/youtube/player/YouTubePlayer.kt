// Stand-in for the YouTube Android Player API's YouTubePlayer (com.google.android.youtube.player), which needs
// the YouTube app as its host.
package com.google.android.youtube.player

interface YouTubePlayer {
    fun cueVideo(videoId: String?)

    interface Provider

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, player: YouTubePlayer?, wasRestored: Boolean)

        fun onInitializationFailure(provider: Provider?, result: YouTubeInitializationResult?)
    }
}
