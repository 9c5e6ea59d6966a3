/*
 * Binds a Sort to a spinner row by writing the name getName returns for the row's context and
 * returning the same container.
 */
package application.ui.filter

import android.view.View
import android.widget.TextView
import common.extensions.getName
import model.Sort
import sk.azet.nehnutelnosti.R

object SortSpinnerItemBinder : Function2<View, Sort, View> {

    override fun invoke(container: View, item: Sort): View = container.apply {
        findViewById<TextView>(R.id.filter_select_spinner_item).text = item.getName(context)
    }
}
