/*
 * Removes one selected locality: its chip leaves the location flexbox and the remaining value IDs
 * are written back to filterCache under the input key.
 */
package application.ui.filter

import android.view.View
import com.google.android.flexbox.FlexboxLayout
import common.extensions.activity
import database.ParameterValues
import model.FilterItem
import rx.functions.Action1
import sk.azet.nehnutelnosti.R

class FilterLocalityItemRemover(private val input: String,
                                private val addedView: View,
                                private val locationFromDb: ParameterValues.Model)
        : Action1<Map<String, FilterItem>> {

    override fun call(lastFilter: Map<String, FilterItem>) {
        // This is a plain cast, so a value of another FilterItem type throws ClassCastException,
        // while a missing key gives null.
        val locationFilter = lastFilter[input] as FilterItem.Location?
        val locationFilterValIDs = locationFilter?.valID?.filterNot { it == locationFromDb.valID } ?: emptyList()
        addedView.activity.findViewById<FlexboxLayout>(R.id.filter_location_flexbox).removeView(addedView)
        // With no IDs left, null is passed for the key instead of an empty Location; e.g. IDs [4,
        // 9] with 9 removed give Location(input, [4]).
        updateMapItem(filterCache, input to if (locationFilterValIDs.isNotEmpty()) FilterItem.Location(input, locationFilterValIDs) else null)
    }
}
