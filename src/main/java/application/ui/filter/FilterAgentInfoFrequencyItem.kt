/*
 * Builds one spinner row for a single Frequency: the caller supplies a function that turns a
 * layout id into a view, and the row text is set to the frequency's display name.
 */
package application.ui.filter

import android.view.View
import android.widget.TextView
import common.extensions.getName
import model.Frequency
import sk.azet.nehnutelnosti.R

class FilterAgentInfoFrequencyItem(private val item: Frequency)
    : (@ParameterName("fn") (Int) -> View) -> View {

    override fun invoke(fn: (Int) -> View): View {

        // The layout id is handed to fn, so the caller decides how the view is inflated.
        val itemView = fn(R.layout.frequency_select_spinner_item)
        itemView.findViewById<TextView>(R.id.frequency_select_spinner_item)
                .text = item.getName(itemView.context)

        return itemView
    }
}
