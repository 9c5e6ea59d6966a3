/*
 * On click, opens the video's url in a browser through the stored view's activity, not the clicked
 * view's.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.openBrowser
import model.advertisements.Video

class VideoPagerClickListener(val view: View, val video: Video) : View.OnClickListener {
    override fun onClick(v: View) {
        view.activity.openBrowser(video.url)
    }
}
