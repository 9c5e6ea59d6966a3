// Stand-in for the YouTube Android Player API's YouTubeApiServiceUtil (com.google.android.youtube.player),
// which needs the YouTube app as its host. The stand-in service is always there.
package com.google.android.youtube.player

import android.content.Context

object YouTubeApiServiceUtil {
    @JvmStatic
    fun isYouTubeApiServiceAvailable(context: Context) = YouTubeInitializationResult.SUCCESS
}
