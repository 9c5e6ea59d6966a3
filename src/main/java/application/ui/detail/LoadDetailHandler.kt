/*
 * Sends a LoadDetail event for the advert id on every call, whatever login state is passed in,
 * including loading or error.
 */
package application.ui.detail

import android.view.View
import api.PropError
import app.AppEvent
import application.send
import functional.State
import login.LoginType
import model.advertisements.AdvertisementId

internal class LoadDetailHandler(private val view: View, private val id: AdvertisementId) :
    (State<PropError, LoginType>) -> Unit {

    override fun invoke(p1: State<PropError, LoginType>) {
        view.send(AppEvent.LoadDetail(id))
    }
}
