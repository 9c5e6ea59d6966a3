/*
 * Callback passed to the favourite login dialog; it only logs the add-to-favourites analytics
 * event, under detail for developer-project rows and home otherwise, and sends no event.
 */
package application.ui.discover

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import model.advertisements.Advert

internal class AdvertFavouriteLoginAction(private val isDevelopersProject: Boolean, private val row: View, private val advert: Advert) : () -> Unit {
    override fun invoke() {
        if (isDevelopersProject)
            row.activity.logAnalytics("detail", "pridat-do-oblubenych-inzeraty-projektu", advert.title)
        else
            row.activity.logAnalytics("domov", "pridat-do-oblubenych", advert.title)
    }
}
