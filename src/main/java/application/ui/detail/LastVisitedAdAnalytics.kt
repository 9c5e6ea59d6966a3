/*
 * Logs a detail-screen analytics event for a last-visited advert with the advert title attached,
 * using the first label when isFav is true and the second otherwise.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import model.advertisements.Advert

class LastVisitedAdAnalytics(private val view: View, private val ad: Advert) : Function1<Boolean, Unit> {

    override fun invoke(isFav: Boolean) {
        view.activity.logAnalytics(
            "detail",
            if (isFav) "pridat-do-oblubenych-naposledy-zobrazene" else "zrusit-oblubene-naposledy-zobrazene",
            ad.title
        )
    }
}
