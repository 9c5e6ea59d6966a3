/*
 * Turns a GPS location result into a location filter. It ignores any state that is not a value,
 * and any value without a location id. Otherwise it looks the id up in the database once. For a
 * non-empty match it reads the current filter once and sets its "location" key to a single-id
 * Location item. It sends that filter as an UpdateFilter event with the activity's image
 * dimensions, and pushes the same id with false to lastLocation.
 */
package application.ui.discover

import android.view.View
import api.PropError
import app.AppEvent
import application.io
import application.send
import application.state
import common.extensions.activity
import common.extensions.imageDimensions
import database.ParameterValues
import functional.State
import model.FilterItem
import unnamed.LocationFromGPS

class MapLocationHandler(val view: View) : Function1<State<PropError, LocationFromGPS>, Unit> {

    override operator fun invoke(t: State<PropError, LocationFromGPS>) {
        if (t is State.Value) {
            val data = t.value
            data.location?.id?.let { value ->
                ParameterValues.selectValueWithID(view.io.db, listOf(value))
                    .take(1)
                    .subscribe { given0 ->
                        val result = given0.takeIf { it.isNotEmpty() }
                        result?.let { models ->
                            models.firstOrNull()?.let { location ->
                                view.state.filter.take(1).subscribe { cached ->
                                    view.send(
                                        AppEvent.UpdateFilter(
                                            cached + mapOf(
                                                "location" to FilterItem.Location(
                                                    "location",
                                                    listOf(location.valID)
                                                )
                                            ),
                                            view.activity.imageDimensions
                                        )
                                    )
                                }
                            }
                            // Runs right after the filter read is only subscribed, so it is not
                            // ordered against the UpdateFilter send. first() cannot throw here
                            // because takeIf already dropped empty results.
                            lastLocation.onNext(listOf(models.first().valID) to false)
                        }
                    }
            }
        }
    }
}
