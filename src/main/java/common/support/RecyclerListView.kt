/*
 * A recycler list that installs a RestoreLinearLayoutManager as its layout manager on
 * construction.
 */
package common.support

import android.content.Context
import android.util.AttributeSet

class RecyclerListView(context: Context, attributeSet: AttributeSet) :
    BaseRecyclerListView(context, attributeSet) {

    init {
        layoutManager = RestoreLinearLayoutManager(context)
    }
}
