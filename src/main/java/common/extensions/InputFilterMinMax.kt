package common.extensions

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts an edit only when the digits of the resulting text form a number from min to max, a
 * shorter number below min that more digits can still bring into the range, or no digit at all.
 * Spaces of the thousand style are ignored.
 */
class InputFilterMinMax(private val min: Int, private val max: Int) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        val digits = result.replace("[^0-9]".toRegex(), "")
        if (digits.isEmpty()) return null
        val number = digits.toLongOrNull() ?: return ""
        val growing = number < min && digits.length < max.toString().length
        return if (number in min..max || growing) null else ""
    }
}
