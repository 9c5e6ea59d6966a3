package application.ui.reporters

import android.view.View
import model.advertisements.Reporter
import sk.azet.nehnutelnosti.R

/**
 * The [ReportersAllSpinnerItemFactory] builds the spinner view for [item] from the spinner item layout.
 */
class ReportersAllSpinnerItemFactory(private val item: Reporter) : ((Int) -> View) -> View {
    /**
     * inflate builds the spinner item layout, and the resulting view is passed to parameter together
     * with item.
     */
    override fun invoke(inflate: (Int) -> View): View = parameter(inflate(R.layout.reporter_all_spinner_item), item)
}
