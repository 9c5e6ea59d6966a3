/*
 * Handles the per-advertisement results of removing favourites. Each failed entry has its error
 * resolved, and the first failure's message appears in a snackbar. Failed entries and successful
 * entries are each cleared with their own CleanRemoveFromFav event, while entries still loading
 * stay in the map for a later call.
 */
package application.ui.reporters

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.PropError
import app.AppEvent
import application.send
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import functional.State
import model.advertisements.AdvertisementId
import model.advertisements.RemoveFromFavourites
import sk.azet.nehnutelnosti.R

class ReportersAllFavouritesObserver(private val view: View) :
    (Map<AdvertisementId, State<PropError, RemoveFromFavourites>>) -> Unit {
    /**
     * The casts cannot fail because the map was filtered down to State.Error entries first.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(results: Map<AdvertisementId, State<PropError, RemoveFromFavourites>>) {
        (results.filterValues { it is State.Error }.takeIf(Map<AdvertisementId, State<PropError, RemoveFromFavourites>>::isNotEmpty))
            ?.let { favouritesMap ->
                favouritesMap.values.forEach { it ->
                    view.context.handleAndResolveError((it as State.Error<PropError>).value)
                }
                // handleAndResolveError runs once more for this first error to get its message, so
                // three failures still produce a single snackbar.
                val firstError = favouritesMap.values.first() as State.Error<PropError>
                view.findViewById<CoordinatorLayout>(R.id.reporter_all_linear_layout)
                    .showInfoSnackBar(view.context.handleAndResolveError(firstError.value))
                view.send(
                    AppEvent.CleanRemoveFromFav(favouritesMap.keys.toList())
                )
            }
        (results.filterValues { it is State.Value }.takeIf(Map<AdvertisementId, State<PropError, RemoveFromFavourites>>::isNotEmpty))
            ?.let { favouritesMap ->
                view.send(
                    AppEvent.CleanRemoveFromFav(favouritesMap.keys.toList())
                )

            }
    }

}
