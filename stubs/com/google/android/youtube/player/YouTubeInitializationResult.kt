// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (com.google.android.youtube.player),
// which needs the YouTube app as its host.
package com.google.android.youtube.player

enum class YouTubeInitializationResult {
    SUCCESS
}
