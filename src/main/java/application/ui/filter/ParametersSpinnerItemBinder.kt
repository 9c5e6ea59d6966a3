/*
 * Binds a parameter value to a spinner row by writing its name into the row's text view and
 * returning the same container.
 */
package application.ui.filter

import android.view.View
import android.widget.TextView
import database.ParameterValues
import sk.azet.nehnutelnosti.R

object ParametersSpinnerItemBinder : Function2<View, ParameterValues.Model, View> {

    override fun invoke(container: View, item: ParameterValues.Model): View = container.apply {
        findViewById<TextView>(R.id.filter_select_spinner_item).text = item.name
    }
}
