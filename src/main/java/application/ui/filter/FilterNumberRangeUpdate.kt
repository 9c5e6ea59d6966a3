/*
 * Stores the range filter after a slider move, given the old and new thumb positions. The end that
 * changed comes from the slider and the other end from its text field. A slider end at min or max
 * becomes null, which is an open end.
 */
package application.ui.filter

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import common.extensions.content
import common.extensions.toIntWithRemoveStringsProtected
import model.FilterItem
import sk.azet.nehnutelnosti.R

internal class FilterNumberRangeUpdate(private val input: String,
                                       private val min: Float,
                                       private val view: View,
                                       private val max: Float): (Pair<Pair<Float, Float>?, Pair<Float, Float>?>) -> Unit {

    override fun invoke(values: Pair<Pair<Float, Float>?, Pair<Float, Float>?>) {
        val (old, new) = values

        updateMapItem(filterCache, input to
                when {
                    // The lower end is checked first, so if both ends changed, the upper one is
                    // read from the to field. With min 0, a new first of 0 stores valueFrom null.
                    old?.first != new?.first && (new?.first ?: min) >= min -> FilterItem.RangeFromTo(input, new?.first?.takeIf { it != min }?.toInt(),
                            view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content.toIntWithRemoveStringsProtected())

                    old?.second != new?.second && (new?.second ?: max) <= max -> FilterItem.RangeFromTo(input, view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content.toIntWithRemoveStringsProtected(),
                            new?.second?.takeIf { it != max }?.toInt())
                    else -> null
                }.takeIf { it != null && (it.valueFrom != null || it.valueTo != null) })
    }
}
