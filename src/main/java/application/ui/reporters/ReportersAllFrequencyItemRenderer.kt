/*
 * Renders one frequency as a spinner row. It inflates the row layout through the supplied
 * function, then sets the row's text to the frequency's name, resolved with the inflated view's
 * context.
 */
package application.ui.reporters

import android.view.View
import android.widget.TextView
import common.extensions.getName
import model.Frequency
import sk.azet.nehnutelnosti.R

class ReportersAllFrequencyItemRenderer(val item: Frequency) : ((Int) -> View) -> View {

    override operator fun invoke(inflate: (Int) -> View): View {
        return inflate(R.layout.frequency_select_spinner_item).apply {
            findViewById<TextView>(R.id.frequency_select_spinner_item).text = item.getName(context)
        }
    }

}
