/*
 * Handles the login button of the detail dialog. It first starts LoginActivity, then sends
 * AddToFavouriteAfterLogin, which wraps an AddToFav event carrying this advert's id.
 */
package application.ui.detail

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import app.AppEvent
import application.send
import model.advertisements.Advertisement
import ui.LoginActivity

class ShowDetailLoginClickListener(val view: View, val detail: Advertisement) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        view.context.startActivity(Intent(view.context, LoginActivity::class.java))
        view.send(AppEvent.AddToFavouriteAfterLogin(AppEvent.AddToFav(detail.id)))
    }
}
