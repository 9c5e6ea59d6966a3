/*
 * Handles the per-advert results of remove-from-favourites requests. Every failed entry goes
 * through error handling, and only the first failure is shown as a snackbar. The failed ids and
 * then the succeeded ids are each sent in a CleanRemoveFromFav event so their states are cleared.
 * Entries in any other state send nothing and stay in the map.
 */
package application.ui.detail

import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.PropError
import app.AppEvent
import application.send
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import functional.State
import model.advertisements.AdvertisementId
import model.advertisements.RemoveFromFavourites
import android.view.View
import sk.azet.nehnutelnosti.R

class RemoveFromFavouritesHandler(private val view: View) :
    (Map<AdvertisementId, State<PropError, RemoveFromFavourites>>) -> Unit {

    override fun invoke(statesById: Map<AdvertisementId, State<PropError, RemoveFromFavourites>>) {
        // A map holding both failures and successes sends two separate CleanRemoveFromFav events,
        // the errors first.
        statesById.filterValues { it is State.Error }
            .takeIf { it.any() }
            ?.apply {
                forEach { (_, state) -> view.context.handleAndResolveError((state as State.Error<PropError>).value) }

                // With two failed ids, one snackbar appears for the first entry, yet both ids are
                // cleaned in the same event.
                val (_, state) = entries.first()

                view.findViewById<CoordinatorLayout>(R.id.advert_detail)
                    .showInfoSnackBar(view.context.handleAndResolveError((state as State.Error<PropError>).value))

                view.send(AppEvent.CleanRemoveFromFav(keys.toList()))
            }
        statesById.filterValues { it is State.Value }
            .takeIf { it.any() }
            ?.apply {
                view.send(AppEvent.CleanRemoveFromFav(keys.toList()))
            }
    }
}
