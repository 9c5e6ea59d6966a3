/*
 * RecyclerView base that creates its own RecyclerAdapter and passes lists to it. It also keeps the
 * restored state so the scroll position can be applied again after changed items are shown.
 */
package common.support

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

open class BaseRecyclerListView(context: Context, attributeSet: AttributeSet) :
    RecyclerView(context, attributeSet) {

    // Saved state kept so the scroll position can be applied again once items are shown
    private var state: Parcelable? = null

    init {
        adapter = RecyclerAdapter()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        this.state = state
    }

    fun restoreScroll() {
        state?.let {
            // The state is applied at most once per restore, because clearing it makes later calls
            // do nothing until onRestoreInstanceState runs again.
            super.onRestoreInstanceState(state)
            state = null
        }
    }

    fun show(items: List<ListItem>) {
        (adapter as RecyclerAdapter).show(items)
    }

    fun showOnlyChanged(items: List<ListItem>) {
        (adapter as RecyclerAdapter).showOnlyChanged(items)
        // Only this path applies the saved scroll again; show leaves it pending.
        restoreScroll()
    }

}
