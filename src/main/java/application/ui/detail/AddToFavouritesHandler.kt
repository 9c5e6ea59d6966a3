/*
 * Handles the per-advert results of add-to-favourites requests. Every failed entry goes through
 * error handling, and only the first failure is shown as a snackbar. The failed ids and then the
 * succeeded ids are each sent in a CleanAddToFav event so those states are cleared. Entries still
 * in any other state, such as loading, send nothing and stay in the map.
 */
package application.ui.detail

import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.PropError
import app.AppEvent
import application.send
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import functional.State
import model.advertisements.AddToFavourites
import model.advertisements.AdvertisementId
import android.view.View
import sk.azet.nehnutelnosti.R

class AddToFavouritesHandler(private val view: View) :
    (Map<AdvertisementId, State<PropError, AddToFavourites>>) -> Unit {
    override fun invoke(maps: Map<AdvertisementId, State<PropError, AddToFavourites>>) {
        // A map holding both failures and successes sends two separate CleanAddToFav events, the
        // errors first.
        maps.filterValues { it is State.Error }
            .takeIf { it.any() }
            ?.apply {
                forEach { (_, state) -> view.context.handleAndResolveError((state as State.Error<PropError>).value) }

                // With three failed ids, one snackbar appears for the first entry, yet all three
                // ids are cleaned together.
                val (_, state) = entries.first()

                view.findViewById<CoordinatorLayout>(R.id.advert_detail)
                    .showInfoSnackBar(view.context.handleAndResolveError((state as State.Error<PropError>).value))

                view.send(AppEvent.CleanAddToFav(keys.toList()))
            }
        maps.filterValues { it is State.Value }
            .takeIf { it.any() }
            ?.apply {
                view.send(AppEvent.CleanAddToFav(keys.toList()))
            }
    }
}
