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

class WlkThirdValueListener(private val whenAttached: View):(Int?)->Unit{
    override fun invoke(b: Int?) {
        // A null selection does nothing.
        b?.let {
            ParameterValues.selectValueWithID(whenAttached.io.db, listOf(b))
                    .take(1).subscribe {
                        // An id with no matching row is ignored.
                        it.takeIf { values -> values.isNotEmpty() }?.first()?.let { valueModel ->
                            whenAttached.findViewById<TextView>(R.id.wlk_location).text = valueModel.newName
                            // Reads the current state once. Only Location moves on to Finish,
                            // keeping type, category and subcategory plus the chosen valID.
                            whenAttached.state.wlkState.take(1).subscribe {
                                when (it) {
                                    is WlkState.Location -> {
                                        whenAttached.send(AppEvent.UpdateWlkState(WlkState.Finish(it.typee,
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
