/*
 * Reacts to the result of adding an advertisement to favourites. A value shows a confirmation
 * snack bar and arms the notification follow-up, and an error shows the resolved error message.
 * Either outcome then sends a clean-up event for this advertisement.
 */
package application.ui.detail

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.PropError
import app.AppEvent
import application.send
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.value
import functional.State
import model.advertisements.AddToFavourites
import model.advertisements.AdvertisementId
import sk.azet.nehnutelnosti.R

internal class AddToFavouritesStateHandler(
    private val view: View,
    private val id: AdvertisementId
) : Function1<State<PropError, AddToFavourites>, Unit> {

    override fun invoke(state: State<PropError, AddToFavourites>) {
        val response = state is State.Value

        if (response) {
            view.findViewById<CoordinatorLayout>(R.id.advert_detail).showInfoSnackBar(
                message = view.string(R.string.advert_add_to_fav)
            )

            // Registers a NotificationToggleHandler with notificationClicked, and does so only
            // after a successful add.
            notificationClicked.value(NotificationToggleHandler(view = view))
        } else if (state is State.Error) view.findViewById<CoordinatorLayout>(R.id.advert_detail).showInfoSnackBar(
            message = view.context.handleAndResolveError(
                state.value
            )
        )

        // Loading or any other state sends nothing; only a finished value or error clears the
        // request, using a one-element id list.
        if (response || state is State.Error) view.send(
            AppEvent.CleanAddToFav(
                ids = listOf(id)
            )
        )
    }
}
