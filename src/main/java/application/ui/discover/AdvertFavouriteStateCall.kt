/*
 * Decides what a favourite tap does from the login state. An unauthorized user gets a login dialog
 * for the advert. Any other login type toggles the advert's favourite status, with hasObserver
 * picking the direction: set means remove and unset means add. Each toggle first logs an analytics
 * event whose category depends on isDevelopersProject.
 */
package application.ui.discover

import android.view.View
import api.PropError
import app.AppEvent
import application.send
import common.extensions.activity
import common.extensions.logAnalytics
import functional.State
import functional.valueOrNull
import login.LoginType
import model.advertisements.Advert
import rx.functions.Action1

internal class AdvertFavouriteStateCall(private val advert: Advert, private val isDevelopersProject: Boolean, private val row: View) : Action1<State<out PropError, LoginType>?> {
    override fun call(state: State<out PropError, LoginType>?) {
        // If the state is null or valueOrNull yields null, the tap is ignored.
        state?.valueOrNull?.let {
            when (it) {
                is LoginType.Unauthorized -> row.favouriteLoginDialog(advert.id, AdvertFavouriteLoginAction(isDevelopersProject, row, advert))

                else -> if (advert.hasObserver) {
                    if (isDevelopersProject)
                        row.activity.logAnalytics("detail", "zrusit-oblubene-inzeraty-projektu ", advert.title)
                    else
                        row.activity.logAnalytics("domov", "zrusit-oblubene", advert.title)

                    // Removal is sent by advert id after the remove event is logged.
                    row.send(AppEvent.RemoveFromFav(advert.id))

                } else {
                    if (isDevelopersProject)
                        row.activity.logAnalytics("detail", "pridat-do-oblubenych-inzeraty-projektu", advert.title)
                    else
                        row.activity.logAnalytics("domov", "pridat-do-oblubenych", advert.title)

                    // Adding is sent by advert id, using the same analytics labels as the login
                    // callback.
                    row.send(AppEvent.AddToFav(advert.id))
                }
            }
        }
    }
}
