/*
 * Logs a last-visited-adverts analytics event on the detail screen carrying the card's one-based
 * position, so position 0 is logged as 1.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics

class LastVisitedPositionAnalytics(private val view: View, private val position: Int) : Function0<Unit> {

    override fun invoke() {
        view.activity.logAnalytics(
            "detail",
            "naposledy-zobrazene-inzeraty",
            (position + 1).toString()
        )
    }
}
