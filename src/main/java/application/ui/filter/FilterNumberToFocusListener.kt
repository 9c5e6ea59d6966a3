/*
 * Handles focus changes on the to field of a from–to number filter. On focus loss it parses both
 * fields and clamps them to extendedMin..extendedMax. It lowers the from value if it exceeds the
 * to value, moves both MultiSlider thumbs, rewrites the fields with thousandStyle and stores a
 * RangeFromTo in filterCache. It sets the shared changedFromText flag before moving the thumbs. On
 * focus gain it shows the to field as a plain number with the cursor at its end.
 */
package application.ui.filter

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import common.extensions.content
import common.extensions.showKeyboard
import common.extensions.toIntWithRemoveStringsProtected
import io.apptik.widget.MultiSlider
import kotlin.jvm.internal.Ref
import model.FilterItem
import sk.azet.nehnutelnosti.R

internal class FilterNumberToFocusListener(private val view: View,
                                           private val extendedMin: Float,
                                           private val extendedMax: Float,
                                           private val changedFromText: Ref.BooleanRef,
                                           private val min: Float,
                                           private val max: Float,
                                           private val input: String) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {

        // focus lost: clamp the typed values, move the thumbs and store the range
        if (!hasFocus) {

            // This is a var because the check below may replace it with the to value.
            var filterFromNumberValue = view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content.toIntWithRemoveStringsProtected()?.toFloat()?.coerceIn(extendedMin..extendedMax)
            val filterToNumberValue = view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content.toIntWithRemoveStringsProtected()?.toFloat()?.coerceIn(extendedMin..extendedMax)
            // Empty ends count as extendedMin and extendedMax. From 500 and to 200 give 200 for
            // both, while an empty to leaves the from value alone.
            if ((filterFromNumberValue ?: extendedMin) > (filterToNumberValue ?: extendedMax)) filterFromNumberValue = filterToNumberValue
            // The flag is set before the thumbs move, so code that reads it while they change sees
            // a text-driven change.
            changedFromText.element = true

            // Thumb 1 stays within min + 1..max and thumb 0 within min..max - 1. Empty fields, open
            // ends, put them at max and min.
            view.findViewById<MultiSlider>(R.id.filter_number_from_to_rangebar).getThumb(1).value = filterToNumberValue?.coerceIn(min + 1..max)?.toInt() ?: max.toInt()
            // With min 0 and max 100, a from value of 0 with a to value of 0 puts thumb 0 at 0 and
            // thumb 1 at 1.
            view.findViewById<MultiSlider>(R.id.filter_number_from_to_rangebar).getThumb(0).value = filterFromNumberValue?.coerceIn(min..max - 1)?.toInt() ?: min.toInt()
            view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content = filterFromNumberValue?.toInt()?.thousandStyle().orEmpty()
            // The fields show the clamped values, and a null end clears its field.
            view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content = filterToNumberValue?.toInt()?.thousandStyle().orEmpty()

            updateMapItem(filterCache, input to
                    FilterItem.RangeFromTo(input, filterFromNumberValue?.toInt(), filterToNumberValue?.toInt()))

        } else {// focus gained: show the plain number for editing

            // Reparsing drops the formatting, and text that holds no number becomes empty.
            view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content = view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content.toIntWithRemoveStringsProtected()?.toString().orEmpty()
            view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).showKeyboard(true)
            view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).setSelection(view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content.length)
        }
    }
}
