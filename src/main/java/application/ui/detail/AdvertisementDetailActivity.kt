/*
 * Inflates the detail layout, lets detail() fill it, then sets it as content. The toolbar uses up
 * navigation and white. onResume logs the screen each time the activity resumes.
 */
package application.ui.detail

import android.app.Activity
import android.view.View
import common.extensions.logScreen
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class AdvertisementDetailActivity : ToolbarActivity(fun ToolbarActivity.() {
    val activity: Activity = this
    val view: View = activity.layoutInflater.inflate(R.layout.detail, null)

    /**
     * This runs before setContentView, so the view is populated before it is shown.
     */
    view.detail()

    activity.setContentView(view)
}, Navigation.up, R.color.white) {

    override fun onResume() {
        super.onResume()

        this.logScreen("detail inzerátu")
    }

}
