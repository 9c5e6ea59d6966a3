/*
 * Handles the removal result for one advert on the detail screen. A success logs analytics with
 * the first item from mainCategoryModel, and a failure shows a snackbar. Either outcome then sends
 * CleanRemoveFromFav for the id so the state is cleared. Loading and other states are left
 * untouched.
 */
package application.ui.detail

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import api.PropError
import app.AppEvent
import application.send
import common.extensions.activity
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import functional.State
import model.advertisements.AdvertisementId
import model.advertisements.RemoveFromFavourites
import sk.azet.nehnutelnosti.R

class RemoveFromFavouritesResultHandler(
    private val view: View,
    private val id: AdvertisementId
) : (State<PropError, RemoveFromFavourites>) -> Unit {

    override fun invoke(state: State<PropError, RemoveFromFavourites>) {
        val isValue = state is State.Value

        if (isValue) {
            // Log the removal only while the screen is in the foreground
            if (view.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // Only the first emitted item is used; RemoveFavouriteAnalyticsAction skips
                // logging when that item is null.
                mainCategoryModel
                    .take(1)
                    .subscribe(RemoveFavouriteAnalyticsAction(view))
            }
        } else if (state is State.Error) {
            view.findViewById<CoordinatorLayout>(R.id.advert_detail)
                .showInfoSnackBar(view.context.handleAndResolveError(state.value))
        }
        // Cleaning does not depend on the lifecycle check, so the event is sent even when logging
        // was skipped because the activity was not resumed.
        if (isValue || state is State.Error) {
            view.send(AppEvent.CleanRemoveFromFav(listOf(id)))
        }
    }
}
