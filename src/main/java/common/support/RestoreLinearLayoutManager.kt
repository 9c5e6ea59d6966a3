/*
 * Linear layout manager that runs a callback, set by the caller, after each layout pass.
 */
package common.support

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RestoreLinearLayoutManager(
    context: Context,
    orientation: Int = LinearLayoutManager.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {

    /**
     * Defaults to a no-op and can be set directly or through setOnRestoreStateListener.
     */
    var onRestoreState: () -> Unit = {}

    fun setOnRestoreStateListener(onRestoreStateListener: () -> Unit) {
        onRestoreState = onRestoreStateListener
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // super runs first so the callback sees the children already placed, and the callback
        // fires on every layout pass.
        super.onLayoutChildren(recycler, state)
        onRestoreState()
    }

}
