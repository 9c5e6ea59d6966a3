/*
 * Scrolls the discover list back to its first item each time the scroll-to-top stream emits. The
 * emitted Unit carries no data.
 */
package application.ui.discover

import android.view.View
import common.support.RecyclerListView
import sk.azet.nehnutelnosti.R

internal class ScrollToTopBinder(private val view: View) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        with(view.findViewById<RecyclerListView>(R.id.discover_items)) {
            this.scrollToPosition(0)
        }
    }
}
