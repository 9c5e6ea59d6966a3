/*
 * Binds the view's wlk state stream to a second-step listener, seeding one shared selection holder
 * that the listener and its click handlers read and replace.
 */
package application.ui

import android.view.View
import application.state
import common.extensions.string
import common.rx.BindFunction
import kotlin.jvm.internal.Ref
import sk.azet.nehnutelnosti.R

object WlkSecondBinder : (View, BindFunction) -> Unit {
    override fun invoke(view: View, bind: BindFunction) {
        // Shared holder so the listeners see the latest selected item
        val spinnerSelectedItem = Ref.ObjectRef<Pair<Int, String>>()
        // Default pair shown before any spinner choice is made.
        spinnerSelectedItem.element = 1 to view.string(R.string.wlk_type)

        bind(view.state.wlkState, WlkSecondStateListener(view, spinnerSelectedItem))
    }
}
