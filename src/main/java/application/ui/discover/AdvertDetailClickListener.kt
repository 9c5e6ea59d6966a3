/*
 * Handles a tap on an advert row by logging an analytics event and then opening that advert's
 * detail screen by its id.
 */
package application.ui.discover

import android.view.View
import application.ui.detail.startDetailAdvertisements
import common.extensions.activity
import common.extensions.logAnalytics
import model.advertisements.Advert

class AdvertDetailClickListener(private val isDevelopersProject: Boolean, private val row: View, private val advert: Advert) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Developer-project rows log under the detail category with a fixed label; other rows log
        // under home with the advert title.
        if (isDevelopersProject)
            row.activity.logAnalytics("detail", "vsetky-detail-inzeraty-projektu", "klik")
        else
            row.activity.logAnalytics("domov", "klik-inzerát", advert.title)

        row.context.startDetailAdvertisements(advert.id)
    }
}
