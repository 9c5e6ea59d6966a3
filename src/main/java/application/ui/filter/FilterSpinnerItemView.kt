/*
 * Builds the spinner row view for an Item entry by passing its data to parameters.
 */
package application.ui.filter

import android.view.View
import sk.azet.nehnutelnosti.R

class FilterSpinnerItemView(private val item: SpinnerItem) : Function1<(Int) -> View, View> {
    /**
     * A non-Item entry fails the cast with ClassCastException.
     */
    override fun invoke(layout: (Int) -> View): View = layout(R.layout.filter_select_spinner_item).parameters((item as SpinnerItem.Item).data)
}
