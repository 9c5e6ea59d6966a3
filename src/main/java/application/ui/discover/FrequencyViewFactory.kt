/*
 * Builds one spinner row for a Frequency: the caller supplies the inflater, and the row's text is
 * the name getName derives using the view's context.
 */
package application.ui.discover

import android.view.View
import android.widget.TextView
import common.extensions.getName
import model.Frequency
import sk.azet.nehnutelnosti.R

class FrequencyViewFactory(private val item: Frequency) : ((resId: Int) -> View) -> View {

    override fun invoke(inflateSimple: (resId: Int) -> View): View {
        // The caller decides how inflation happens; this factory only picks the layout.
        val view = inflateSimple(R.layout.frequency_select_spinner_item)
        val textView = view.findViewById<TextView>(R.id.frequency_select_spinner_item)

        textView.text = item.getName(view.context)

        return view
    }
}
