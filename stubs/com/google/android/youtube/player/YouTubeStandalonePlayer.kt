// Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer (com.google.android.youtube.player),
// which needs the YouTube app as its host: its intent views the video's web page.
package com.google.android.youtube.player

import android.app.Activity
import android.content.Intent
import android.net.Uri

object YouTubeStandalonePlayer {
    @JvmStatic
    fun createVideoIntent(
        activity: Activity,
        developerKey: String,
        videoId: String,
        timeMillis: Int,
        autoplay: Boolean,
        lightboxMode: Boolean
    ): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://www.youtube.com/watch?v=$videoId" + if (timeMillis > 0) "&t=${timeMillis / 1000}" else "")
    )
}
