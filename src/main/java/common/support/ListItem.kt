/*
 * Describes one row: its layout, a bind callback, an attach callback given a BindFunction, and its
 * data.
 */
package common.support

import android.view.View
import androidx.annotation.LayoutRes
import common.rx.BindFunction

data class ListItem(
    @LayoutRes val layoutId: Int,
    val show: (View) -> Unit,
    val attached: (view: View, bind: BindFunction) -> Unit,
    val data: Any?
) {

    override fun equals(other: Any?): Boolean {
        if (other !is ListItem) return false
        // Equality looks only at data, so showOnlyChanged treats rows with equal data as unchanged
        // even when layout or callbacks differ.
        return other.data == data
    }

    override fun hashCode(): Int = data?.hashCode() ?: 0
}
