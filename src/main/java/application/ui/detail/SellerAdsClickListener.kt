/*
 * Handles the button for all of the seller's adverts: it logs an analytics event with a fixed
 * default label and then opens the seller's advert list by advertisement id, seller hash and name.
 */
package application.ui.detail

import android.view.View
import application.ui.sellerads.startSellerAllActivityWithHash
import common.extensions.activity
import common.extensions.logAnalytics
import model.advertisements.Advertisement
import model.advertisements.AdvertisementId

internal class SellerAdsClickListener(
    private val view: View,
    private val id: AdvertisementId,
    private val detail: Advertisement
) : View.OnClickListener {

    override fun onClick(v: View) {
        view.activity.logAnalytics(
            category = "detail",
            action = "vsetky-inzeraty-predajcu",
            label = "default"
        )
        // The context comes from the view held by this listener, and the clicked view v is not
        // used.
        view.context.startSellerAllActivityWithHash(
            id.value,
            detail.user.hash,
            detail.user.name
        )
    }
}
