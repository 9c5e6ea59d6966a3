/*
 * Handles one session emission for a favourite toggle. An unauthorized login shows the favourite
 * login dialog, and any other login type sends an add or remove favourite event. A null session,
 * or one holding no value, does nothing.
 */
package application.ui.reporters

import android.view.View
import api.PropError
import app.AppEvent
import application.send
import application.ui.discover.favouriteLoginDialog
import functional.State
import functional.getValueOrNull
import login.LoginType
import model.advertisements.Advert
import rx.functions.Action1

class ReportersAllFavouriteAction(
        val advert: Advert,
        val view: View) : Action1<State<PropError, LoginType>?> {

    override fun call(session: State<PropError, LoginType>?) {
        session?.getValueOrNull()?.run {
            // Unauthorized users get the login dialog with the no-op ReportersAllLoginDismissed as
            // its callback, and no favourite event is sent.
            when (this) {
                is LoginType.Unauthorized -> view.favouriteLoginDialog(
                        advert.id, ReportersAllLoginDismissed)
                else -> {
                    // An advert with an observer gets a remove event and one without gets an add
                    // event, matching the analytics action chosen in ReportersAllAdvertClick.
                    if (advert.hasObserver) {
                        view.send(AppEvent.RemoveFromFav(advert.id))
                    } else {
                        view.send(AppEvent.AddToFav(advert.id))
                    }
                }
            }
        }
    }

}
