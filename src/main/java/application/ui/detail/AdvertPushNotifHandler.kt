/*
 * Handles the result of a push-notification change for one advert on the detail screen. A failure
 * is shown as a snackbar with the resolved error message. Once the state is either a value or an
 * error, a CleanAdvertPushNotif event for the id clears it.
 */
package application.ui.detail

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import api.PropError
import app.AppEvent
import application.send
import common.extensions.handleAndResolveError
import common.extensions.showInfoSnackBar
import functional.State
import model.advertisements.AdvertisementId
import model.advertisements.AdvertisementNotifications
import sk.azet.nehnutelnosti.R

class AdvertPushNotifHandler(
    private val view: View,
    private val id: AdvertisementId
) : (State<PropError, AdvertisementNotifications>) -> Unit {

    override fun invoke(state: State<PropError, AdvertisementNotifications>) {
        val isError = state is State.Error

        if (isError) {
            view.findViewById<CoordinatorLayout>(R.id.advert_detail)
                .showInfoSnackBar(view.context.handleAndResolveError((state as State.Error<PropError>).value))
        }

        // Any other state, such as loading, sends nothing, so the pending state is kept.
        if (state is State.Value || isError) {
            view.send(AppEvent.CleanAdvertPushNotif(id))
        }
    }
}
