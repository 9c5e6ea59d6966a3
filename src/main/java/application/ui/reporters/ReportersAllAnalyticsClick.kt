/*
 * Logs one fixed analytics event through the view's activity each time it is invoked, ignoring the
 * Boolean it receives.
 */
package application.ui.reporters

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics

class ReportersAllAnalyticsClick (private val view: View): (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        view.activity.logAnalytics(
            "hladania",
            "vsetky_moznosti_hladania",
            "klik"
        )
    }
}
