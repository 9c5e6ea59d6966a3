/*
 * Plays a video on click. When the YouTube API service is available, videoId goes to the in-app
 * player. Otherwise the video's url opens in a browser.
 */
package application.ui.detail

import android.view.View
import com.google.android.youtube.player.YouTubeApiServiceUtil
import com.google.android.youtube.player.YouTubeInitializationResult
import common.extensions.activity
import common.extensions.openBrowser
import common.extensions.startYoutubePlayer
import model.advertisements.Video

class VideoPagerYoutubeClickListener(val view: View, val videoId: String, val video: Video) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any result other than SUCCESS falls back to the browser.
        if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(view.context) == YouTubeInitializationResult.SUCCESS)
            view.activity.startYoutubePlayer(videoId)
        else
            view.activity.openBrowser(video.url)
    }
}
