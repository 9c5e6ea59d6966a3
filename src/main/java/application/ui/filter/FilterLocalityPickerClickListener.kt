/*
 * Starts the locality screen without a map for the given input key, preselecting a stored value ID
 * when a locality is set.
 */
package application.ui.filter

import android.view.View
import common.extensions.activity
import model.FilterItem

class FilterLocalityPickerClickListener(
        private val anchor: View,
        private val input: String,
        private val locality: FilterItem.Location?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only the first ID is passed; a null locality or an empty ID list passes null.
        anchor.activity.startLocalityWithoutMapFilter(input, locality?.valID?.firstOrNull())
    }
}
