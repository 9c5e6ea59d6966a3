/*
 * Handles a chosen location id, ignoring null. Otherwise it reads the matching parameter value
 * once and shows its new name in the location field. If the current wlk state is Location, it
 * sends an update to a Finish state carrying that state's type, category and subcategory along
 * with the value's id.
 */
package application.ui

import android.widget.TextView
import android.view.View
import application.io
import application.send
import application.state
import app.AppEvent
import database.ParameterValues
import model.WlkState
import sk.azet.nehnutelnosti.R

class WlkThirdValueListener(private val view: View):(Int?)->Unit{
    override fun invoke(locationId: Int?) {
        locationId?.let {
            ParameterValues.selectValueWithID(view.io.db, listOf(locationId))
                    .take(1).subscribe {
                        // An empty result leaves both the field and the state untouched.
                        it.takeIf { values -> values.isNotEmpty() }?.first()?.let { valueModel ->
                            view.findViewById<TextView>(R.id.wlk_location).text = valueModel.newName
                            // Only one emission of the state is read, and any state other than
                            // Location sends nothing.
                            view.state.wlkState.take(1).subscribe {
                                when (it) {
                                    is WlkState.Location -> {
                                        view.send(AppEvent.UpdateWlkState(WlkState.Finish(it.typee,
                                                it.category,
                                                it.subCategory,
                                                valueModel.valID)))
                                    }
                                    else -> Unit
                                }
                            }
                        }
                    }
        }
    }
}
