/*
 * Takes a (left, right) thumb pair and sizes the overlays cutter and cutter2 through their left
 * and right margins. Each margin is in pixels, proportional to a thumb's distance from its end of
 * the slider. Unless the shared changedFromText flag is set, it also writes the thumb values into
 * the from and to fields. A thumb at min or max leaves its field empty, unless the field already
 * held a typed number beyond that end. Text is formatted with thousandStyle only while the field
 * lacks focus, so a field being edited keeps a plain number.
 */
package application.ui.filter

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import common.extensions.content
import common.extensions.toIntWithRemoveStringsProtected
import kotlin.jvm.internal.Ref
import sk.azet.nehnutelnosti.R

internal class FilterNumberSliderCutterUpdater(private val view: View,
                                               private val changedFromText: Ref.BooleanRef,
                                               private val min: Float,
                                               private val max: Float,
                                               private val pixelPerUnit: Float,
                                               private val range: Float): (Pair<Int, Int>) -> Unit {

    override fun invoke(values: Pair<Int, Int>) {
        val (l, r) = values

        val cutter2 = view.findViewById<FrameLayout>(R.id.cutter2)
        // New params are built on each call and replace any earlier margins.
        val cutter2Params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // cutter2 gets the negated margins of cutter. With min = 0, range = 100, pixelPerUnit =
        // 3, l = 10 and r = 80, cutter gets left 30 and right 60, and cutter2 gets -30 and -60.
        cutter2Params.setMargins(((-pixelPerUnit * (l - min)).toInt()), 0, ((-pixelPerUnit * (range - r + min)).toInt()), 0)
        cutter2.layoutParams = cutter2Params


        val cutter = view.findViewById<FrameLayout>(R.id.cutter)
        val cutterParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // The left margin measures l from min, and the right margin measures r from min + range.
        cutterParams.setMargins(((pixelPerUnit * (l - min)).toInt()), 0, ((pixelPerUnit * (range - r + min)).toInt()), 0)
        cutter.layoutParams = cutterParams

        // When the flag is set, the fields hold typed values and are left untouched.
        if (!changedFromText.element) {
            // This is read before the field is overwritten, so an out-of-range typed value can be
            // kept.
            val prevFrom = view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).content.toIntWithRemoveStringsProtected()
            val filterFromNumber = view.findViewById<AppCompatEditText>(R.id.filter_number_from_number)
            // slider at its minimum: keep a typed value below the range, otherwise show nothing
            val fromText = l.toString().toIntWithRemoveStringsProtected().takeIf { it != min.toInt() }?.toString()
                    ?: prevFrom?.takeIf { it < min.toInt() }?.toString().orEmpty()
            filterFromNumber.content = fromText.takeUnless { view.findViewById<AppCompatEditText>(R.id.filter_number_from_number).hasFocus() }?.thousandStyle() ?: fromText

            val prevTo = view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).content.toIntWithRemoveStringsProtected()
            val filterToNumber = view.findViewById<AppCompatEditText>(R.id.filter_number_to_number)
            // slider at its maximum: keep a typed value above the range, otherwise show nothing
            val toText = r.toString().toIntWithRemoveStringsProtected().takeIf { it != max.toInt() }?.toString()
                    ?: prevTo?.takeIf { it > max.toInt() }?.toString().orEmpty()
            filterToNumber.content = toText.takeUnless { view.findViewById<AppCompatEditText>(R.id.filter_number_to_number).hasFocus() }?.thousandStyle() ?: toText
        }
    }
}
