/*
 * Horizontal, non-reversed list on BaseRecyclerListView that uses a RestoreLinearLayoutManager
 * with no restore listener set.
 */
package common.support

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager

class HorizontalListView(context: Context, attributeSet: AttributeSet) :
    BaseRecyclerListView(context, attributeSet) {

    private val restoreLayoutManager: RestoreLinearLayoutManager

    init {
        restoreLayoutManager = RestoreLinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        // A zero cache size sends off-screen item views to the recycled pool, so each one is bound
        // again when it comes back.
        setItemViewCacheSize(0)
        layoutManager = restoreLayoutManager
    }
}
