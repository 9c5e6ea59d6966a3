/*
 * Inflates the seller_ads_all layout, lets the sellerAdsAll view extension bind it, then shows it
 * under a toolbar with up navigation and a white back arrow.
 */
package application.ui.sellerads

import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class SellerAdsAllActivity : ToolbarActivity(
    setContent = {
        val view = layoutInflater.inflate(R.layout.seller_ads_all, null)
        view.sellerAdsAll()
        setContentView(view)
    },
    navigation = Navigation.up,
    backArrowColor = R.color.white
)
