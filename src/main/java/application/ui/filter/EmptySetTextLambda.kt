package application.ui.filter

import android.view.View
import android.widget.TextView
import sk.azet.nehnutelnosti.R

/** Sets the given text into the spinner item of the view and returns the view **/
internal object EmptySetTextLambda : (View, String) -> View {

    /**
     * Returns the same view it was given, not the TextView. The view must contain
     * filter_select_spinner_item.
     */
    override fun invoke(view: View, text: String): View =
            view.apply {
                findViewById<TextView>(R.id.filter_select_spinner_item).apply {
                    this.text = text
                }
            }
}
