package application.ui.reporters

import android.view.View
import model.advertisements.Reporter
import sk.azet.nehnutelnosti.R

/**
 * The [ReportersAllDropdownItemFactory] builds the dropdown view for [item] from the dropdown item layout.
 */
class ReportersAllDropdownItemFactory(private val item: Reporter) : ((Int) -> View) -> View {
    /**
     * This matches the spinner factory except that it uses the dropdown item layout.
     */
    override fun invoke(inflate: (Int) -> View): View = parameter(inflate(R.layout.reporter_all_spinner_item_dropdown), item)
}
