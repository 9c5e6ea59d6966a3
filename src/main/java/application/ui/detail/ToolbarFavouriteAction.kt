/*
 * Handles the toolbar favourite button from a login-state value. A logged-in user toggles the
 * advert's favourite status, while an unauthorized user gets the favourite login dialog. A null
 * state or a missing value does nothing.
 */
package application.ui.detail

import android.view.View
import api.PropError
import app.AppEvent
import application.send
import application.ui.discover.favouriteLoginDialog
import functional.State
import functional.getValueOrNull
import login.LoginType
import model.advertisements.Advertisement
import rx.functions.Action1

class ToolbarFavouriteAction(val detail: Advertisement, val view: View) : Action1<State<PropError, LoginType>?> {
    override fun call(state: State<PropError, LoginType>?) {
        state?.getValueOrNull()?.let { loginType ->
            if (loginType !is LoginType.Unauthorized) {
                // Here hasObserver acts as the favourite flag: false sends AddToFav, and true
                // sends RemoveFromFav.
                if (!detail.hasObserver) view.send(AppEvent.AddToFav(detail.id))
                else view.send(AppEvent.RemoveFromFav(detail.id))
            } else {
                // The dialog gets this advert's id and FavouriteLoginCallback.
                view.favouriteLoginDialog(detail.id, FavouriteLoginCallback)
            }
        }
    }
}
