package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.openBrowser

class VideoPagerBrowserClickListener(val view: View, val url: String) : View.OnClickListener {
    override fun onClick(v: View) {
        // The activity comes from the stored view, not from the clicked one.
        view.activity.openBrowser(url)
    }
}
