package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.openBrowser

class VideoPagerBrowserClickListener(val thisReceiver: View, val url: String) : View.OnClickListener {
    override fun onClick(v: View) {
        // The activity comes from thisReceiver, not from the clicked view.
        thisReceiver.activity.openBrowser(url)
    }
}
