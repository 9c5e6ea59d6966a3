/*
 * Renders the advertisement detail screen from its load state and drives the loading. A null state
 * requests the detail, a value fills the screen and starts loading the seller's other adverts
 * once, an error shows a retryable error view, and loading plays a placeholder effect. Afterwards
 * the error and loading views are shown only while the detail content is hidden. alreadyLoaded is
 * a mutable reference supplied by the caller, so the once-only guard lasts across invocations.
 */
package application.ui.detail

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import api.PropError
import app.AppEvent
import application.send
import application.ui.discover.showSmallErrorState
import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.imageDimensions
import common.extensions.handleAndResolveError
import common.extensions.isVisible
import common.extensions.loadingEffect
import functional.State
import kotlin.jvm.internal.Ref
import model.advertisements.AdvertisementDetail
import model.advertisements.AdvertisementId
import sk.azet.nehnutelnosti.R

internal class DetailStateObserver(
    private val view: View,
    private val alreadyLoaded: Ref.BooleanRef,
    private val id: AdvertisementId
) : Function1<State<PropError, AdvertisementDetail>?, Unit> {

    override fun invoke(state: State<PropError, AdvertisementDetail>?) {
        when (state) {
            is State.Value -> state.value.detail
                .also { advertisement ->
                    view.showDetail(
                        detail = advertisement
                    )

                    // The flag is set before sending, so repeated Value states do not request the
                    // seller adverts again or re-bind the button.
                    if (advertisement.showSellerAdvertisements && !alreadyLoaded.element) {
                        alreadyLoaded.element = true

                        view.send(
                            AppEvent.LoadSellerAdvertsForAd(
                                id = advertisement.id,
                                sellerHash = advertisement.user.hash,
                                dimensions = view.activity.imageDimensions
                            )
                        )

                        // The listener gets the constructor id, while the load request above uses
                        // the id taken from the loaded detail.
                        view.findViewById<TextView>(R.id.advert_detail_seller_adverts_all)
                            .setOnClickListener(
                                SellerAdsClickListener(
                                    view = view,
                                    id = id,
                                    detail = advertisement
                                )
                            )
                    }
                }
            is State.Error ->  {
                // Its return value is discarded here; the small error state below renders the
                // error and retries with LoadDetail for this id.
                view.context.handleAndResolveError(
                    error = state.value
                )

                showSmallErrorState(
                    error = state.value,
                    event = AppEvent.LoadDetail(id = id)
                ).show(view.findViewById<View>(R.id.detail_error))
            }
            is State.Loading -> view.findViewById<View>(R.id.detail_loading_id)
                .let { loadingView ->
                    loadingView.loadingEffect()
                }
            // With no state yet, the detail load is requested.
            null -> view.send(AppEvent.LoadDetail(id = id))
        }

        // For example, an Error that arrives while detail_data is already visible leaves the error
        // view hidden, so the content already shown stays in place.
        view.findViewById<View>(R.id.detail_error)
            .beVisibleIf(
                shouldBeVisible = state is State.Error &&
                        !view.findViewById<LinearLayout>(R.id.detail_data)
                            .isVisible()
            )

        view.findViewById<View>(R.id.detail_loading_id)
            .beVisibleIf(
                shouldBeVisible = state is State.Loading &&
                        !view.findViewById<LinearLayout>(R.id.detail_data)
                            .isVisible()
            )
    }
}
