/*
 * Handles a tap on the favourite control by taking only the first session emission, so each tap
 * acts once, and handing it to AdvertFavouriteStateCall.
 */
package application.ui.discover

import android.view.View
import application.state
import model.advertisements.Advert

class AdvertFavouriteClickListener(private val row: View, private val advert: Advert, private val isDevelopersProject: Boolean) : View.OnClickListener {
    override fun onClick(v: View?) {
        row.state.session.take(1).subscribe(AdvertFavouriteStateCall(advert, isDevelopersProject, row))
    }
}
