/*
 * Click listener that logs an analytics event and then opens the advert detail screen for the
 * advert's id. It uses the stored view, not the clicked one, for both the activity and the
 * context.
 */
package application.ui.reporters

import android.view.View
import application.ui.detail.startDetailAdvertisements
import common.extensions.activity
import common.extensions.logAnalytics
import model.advertisements.Advert

class ReportersAllDetailClick(
        val whenAttachedView: View,
        val advert: Advert) : View.OnClickListener {

    override fun onClick(view: View) {
        whenAttachedView.activity.logAnalytics("hladania", "vsetky_detail_inzeratu", "klik")
        whenAttachedView.context.startDetailAdvertisements(advert.id)
    }

}
