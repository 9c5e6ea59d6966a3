/*
 * Handles focus changes on the from field of a from–to number filter. On focus loss it parses both
 * fields and clamps them to extendedMin..extendedMax. It keeps the to value no lower than the from
 * value, moves both MultiSlider thumbs, rewrites the fields with thousandStyle and stores a
 * RangeFromTo in filterCache. It sets the shared changedFromText flag before moving the thumbs. On
 * focus gain it turns the formatted text back into a plain number for editing.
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

internal class FilterNumberFromFocusListener(private val view: View,
                                             private val extendedMin: Float,
                                             private val extendedMax: Float,
                                             private val changedFromText: Ref.BooleanRef,
                                             private val min: Float,
                                             private val max: Float,
                                             private val input: String) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {

        // focus lost: clamp the typed values, move the thumbs and store the range
        if (!hasFocus) {

            // Empty or non-numeric text yields null, which is an open lower end. A number is
            // clamped, so with extendedMax 1000 a typed 1500 becomes 1000.
            val filterFromNumberValue = view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content.toIntWithRemoveStringsProtected()?.toFloat()?.coerceIn(extendedMin..extendedMax)
            val filterToNumberValue = view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content.toIntWithRemoveStringsProtected()?.toFloat()?.coerceIn(extendedMin..extendedMax)?.let {
                // A to value below the from value is raised to it, so from 500 and to 200 give 500
                // for both.
                if (it < filterFromNumberValue ?: extendedMin) filterFromNumberValue
                else it
            }
            // The flag is set before the thumbs move, so code that reads it while they change sees
            // a text-driven change.
            changedFromText.element = true

            // Thumbs are pinned to the slider range even when the text is outside it. An empty
            // field, an open end, puts thumb 1 at max and thumb 0 at min.
            view.findViewById<MultiSlider>(R.id.filter_number_from_to_rangebar).getThumb(1).value = filterToNumberValue?.coerceIn(min + 1..max)?.toInt() ?: max.toInt()
            // With min 0 and max 100, a from value of 100 puts thumb 0 at 99 while the field still
            // shows 100.
            view.findViewById<MultiSlider>(R.id.filter_number_from_to_rangebar).getThumb(0).value = filterFromNumberValue?.coerceIn(min..max - 1)?.toInt() ?: min.toInt()
            // The fields show the clamped values, not the raw text, and a null end clears its
            // field.
            view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content = filterFromNumberValue?.toInt()?.thousandStyle().orEmpty()
            view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content = filterToNumberValue?.toInt()?.thousandStyle().orEmpty()

            updateMapItem(filterCache, input to
                    FilterItem.RangeFromTo(input, filterFromNumberValue?.toInt(), filterToNumberValue?.toInt()))

        } else {// focus gained: show the plain number for editing

            // Reparsing drops the formatting, and text that holds no number becomes empty.
            view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content = view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content.toIntWithRemoveStringsProtected()?.toString().orEmpty()
            view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).showKeyboard(true)
            view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).setSelection(view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content.length)
        }
    }
}
