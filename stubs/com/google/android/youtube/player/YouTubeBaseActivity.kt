// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (com.google.android.youtube.player),
// which needs the YouTube app as its host.
package com.google.android.youtube.player

import android.app.Activity

open class YouTubeBaseActivity : Activity()
