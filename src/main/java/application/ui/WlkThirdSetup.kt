/*
 * Sets up the third walkthrough screen. It binds the walkthrough state and activity results to
 * listeners. The position button requests location permissions and passes one location update to a
 * GPS loader, and the location card opens a locality picker. When a GPS location arrives while the
 * activity is resumed, its ID is looked up in the database and the name is shown. If the
 * walkthrough is at the Location step, it then advances to Finish, carrying over the earlier type,
 * category and subcategory.
 */
package application.ui

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import app.AppEvent
import application.io
import application.send
import application.state
import application.ui.filter.startWlkLocalityPicker
import common.extensions.activity
import common.extensions.rxPermissions
import common.rx.BindFunction
import database.ParameterValues
import functional.State
import model.WlkState
import sk.azet.nehnutelnosti.R

internal object WlkThirdSetup : (View, BindFunction) -> Unit {

    override fun invoke(view: View, bind: BindFunction) {
        bind(view.state.wlkState, WlkThirdStateListener(view))
        // The cast requires the view to be hosted by WalkthroughActivity; any other host throws
        // ClassCastException.
        val activity = view.activity as WalkthroughActivity
        bind(activity.onActivityResult, WlkThirdValueListener(view))

        val myPositionButton: ImageView = view.findViewById(R.id.wlk_my_position)
        myPositionButton.setOnClickListener {
            // Each tap adds a new binding, and take(1) ends it after the first emitted location.
            bind(view.activity.rxPermissions
                    .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .flatMap(WlkThirdLocationUpdates(view))
                    .take(1),
                    WlkThirdGpsLoader(view)
            )
        }

        // The filter drops GPS values that arrive while the activity is below RESUMED, so none of
        // them reach the database lookup.
        bind(view.state.locationFromGPS
                .filter { _ -> view.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)}) {
            if (it is State.Value) {
                val location = it.value.location
                if (location != null) {
                    // The lookup uses the first emitted result; an empty list leaves the label and
                    // the walkthrough state unchanged.
                    ParameterValues.selectValueWithID(view.io.db,
                            listOf(location.id)
                    ).take(1).subscribe { dbItems ->
                        if (dbItems.isNotEmpty()) {
                            val locationText: TextView = view.findViewById(R.id.wlk_location)
                            locationText.text = dbItems.first().name
                            // The state is read once, and any state other than Location ignores
                            // the location.
                            view.state.wlkState.take(1).subscribe { wlkState ->
                                if (wlkState is WlkState.Location) {
                                    view.send(AppEvent.UpdateWlkState(WlkState.Finish(
                                            typee = wlkState.typee,
                                            category = wlkState.category,
                                            subCategory = wlkState.subCategory,
                                            location = dbItems.first().valID
                                    )))
                                }
                            }
                        }
                    }
                }
            }
        }

        val locationCard: CardView = view.findViewById(R.id.wlk_location_cardview)
        locationCard.setOnClickListener {
            view.activity.startWlkLocalityPicker()
        }
    }

}
