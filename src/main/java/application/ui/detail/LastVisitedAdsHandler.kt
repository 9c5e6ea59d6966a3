/*
 * Drives the last-visited adverts section of the detail screen from one nullable load state. A
 * null state starts the load, and a loading state fills the list with placeholder cards. A loaded
 * state shows the other adverts as cards with per-card analytics. An error hides the whole
 * section.
 */
package application.ui.detail

import android.view.View
import android.widget.LinearLayout
import api.PropError
import app.AppEvent
import application.io
import application.send
import application.ui.reporters.advertHorizontalLoading
import common.extensions.beGone
import common.extensions.beVisibleIf
import common.extensions.activity
import common.extensions.imageDimensions
import common.extensions.similarItem
import common.support.HorizontalListView
import functional.State
import model.advertisements.AdvertisementId
import model.advertisements.AdvertisementsWrapper
import sk.azet.nehnutelnosti.R

class LastVisitedAdsHandler(
    private val view: View,
    private val id: AdvertisementId
) : (State<PropError, AdvertisementsWrapper>?) -> Unit {


    /**
     * Positions given to LastVisitedPositionAnalytics are counted after filtering and reversal:
     * loaded [A, B, C] with C open becomes [B, A], so B gets position 0 and logs 1.
     */
    override fun invoke(state: State<PropError, AdvertisementsWrapper>?) {
        if (state == null) {
            // When loadLastVisitedIdsCall returns null, no LoadLastAdverts event is sent and the
            // section stays as it is.
            view.io.loadLastVisitedIdsCall()
                ?.run { view.send(AppEvent.LoadLastAdverts(this, view.activity.imageDimensions)) }
        } else if (state is State.Value) {
            // Show last visited adverts except the one currently opened, newest first
            state.value.advertisements.advertisements
                .filter { it.id.value != id.value }
                .reversed()
                .mapIndexed { position, ad ->
                    ad.similarItem(
                        LastVisitedPositionAnalytics(view, position),
                        LastVisitedAdAnalytics(view, ad)
                    )
                }
                .apply { view.findViewById<HorizontalListView>(R.id.advert_last_visited_search).show(this) }
                .apply {
                    // The section is shown only when at least one other advert remains, so a list
                    // holding just the open advert hides it.
                    view.findViewById<LinearLayout>(R.id.advert_detail_last_visited_advert)
                        .beVisibleIf(isNotEmpty())
                }
        }
        else if (state is State.Loading) {
            // Placeholders replace whatever list was shown; the section's visibility is not
            // changed here.
            view.findViewById<HorizontalListView>(R.id.advert_last_visited_search).show(advertHorizontalLoading())
        }
        else if (state is State.Error) {
            // A failed load takes the placeholder cards away with the section.
            view.findViewById<LinearLayout>(R.id.advert_detail_last_visited_advert).beGone()
        }
    }
}
