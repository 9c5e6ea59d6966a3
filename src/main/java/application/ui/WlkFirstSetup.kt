/*
 * Drives the first walkthrough step. It asks for the current database version on setup and again
 * whenever the error card is tapped. It then shows the progress bar, the next card or the error
 * card according to the loading state. Tapping the next card moves the walkthrough to the
 * type-and-category step.
 */
package application.ui

import android.view.View
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import api.PropError
import app.AppEvent
import application.state
import application.send
import common.extensions.beGone
import common.extensions.beVisible
import common.extensions.fadeIn
import common.extensions.fadeOut
import common.rx.BindFunction
import functional.State
import model.WlkState
import sk.azet.nehnutelnosti.R
import unnamed.VersionDB

object WlkFirstSetup : (View, BindFunction) -> Unit {
  override fun invoke(view: View, bind: BindFunction) {
    view.send(AppEvent.LoadActualVersionOfDB)

    bind.invoke(view.state.dbVersion) { state: State<PropError, VersionDB> ->
      when (state) {
        is State.Loading -> {
          view.findViewById<CardView>(R.id.wlk_first_error).beGone()
          view.findViewById<ProgressBar>(R.id.wlk_progress).beVisible()
          // Opacity is restored to full on each reload, since an earlier value or error state
          // faded this bar out.
          view.findViewById<ProgressBar>(R.id.wlk_progress).alpha = 1f
          view.findViewById<CardView>(R.id.wlk_first_next).beGone()
        }
        is State.Value -> {
          view.findViewById<CardView>(R.id.wlk_first_error).beGone()
          view.findViewById<ProgressBar>(R.id.wlk_progress).fadeOut()
          view.findViewById<CardView>(R.id.wlk_first_next).fadeIn()
        }
        is State.Error -> {
          view.findViewById<CardView>(R.id.wlk_first_error).beVisible()
          // An error leaves the next card as it was; only a new Loading state hides it.
          view.findViewById<ProgressBar>(R.id.wlk_progress).fadeOut()
        }
      }
    }

    view.findViewById<CardView>(R.id.wlk_first_error).setOnClickListener { view.send(AppEvent.LoadActualVersionOfDB) }

    view.findViewById<CardView>(R.id.wlk_first_next).setOnClickListener { view.send(AppEvent.UpdateWlkState(WlkState.TypeAndCategory())) }
  }
}
