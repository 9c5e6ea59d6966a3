/*
 * Fills the strip of the seller's other adverts. A value becomes list items that leave out the
 * advertisement currently shown, each with position-based analytics and favourite-toggle handling.
 * Loading shows placeholder items, and errors or a null state leave the strip as it is.
 */
package application.ui.detail

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import api.PropError
import application.ui.reporters.advertHorizontalLoading
import common.extensions.beVisibleIf
import common.extensions.similarItem
import common.support.HorizontalListView
import functional.State
import model.advertisements.AdvertisementId
import model.advertisements.AdvertisementsWrapper
import sk.azet.nehnutelnosti.R

internal class SellerAdsStateHandler(
    private val view: View,
    private val id: AdvertisementId
) : Function1<State<PropError, AdvertisementsWrapper>?, Unit> {

    override  fun invoke(state: State<PropError, AdvertisementsWrapper>?) {
        when (state) {
            is State.Value -> state.value.advertisements.advertisements
                .filter { it.id.value != id.value }
                .mapIndexed { i, advertisement -> advertisement.similarItem(
                    bindAnalytics = SimilarItemAnalytics(
                        view = view,
                        position = i
                    ),
                    addedToFav = FavouriteToggleHandler(view = view)
                ) }
                .also { similarOffers ->
                    view.findViewById<HorizontalListView>(R.id.advert_detail_seller_adverts_list)
                        .show(similarOffers)

                    // The whole section hides when the current advert was the seller's only one,
                    // because the filtered list is then empty.
                    view.findViewById<ConstraintLayout>(R.id.advert_detail_seller_adverts)
                        .beVisibleIf(similarOffers.isNotEmpty())
                }
            is State.Loading ->  view.findViewById<HorizontalListView>(R.id.advert_detail_seller_adverts_list)
                .show(advertHorizontalLoading())
            else -> {}
        }
    }
}
