/*
 * Warns with a dialog when the map view is showing more than one location. It is invoked with the
 * current filter and discovery type. It acts only when the "location" entry is a Location item
 * with at least two value ids. The dialog is cancelable, and any title, message or OK string that
 * resolves to null is left out.
 */
package application.ui.discover

import android.view.View
import androidx.appcompat.app.AlertDialog
import common.extensions.activity
import common.extensions.string
import model.FilterItem
import sk.azet.nehnutelnosti.R

class MapZoomWarning(val view: View) : Function1<Pair<Map<String, FilterItem>, DiscoveryType>, Unit> {

    override operator fun invoke(data: Pair<Map<String, FilterItem>, DiscoveryType>) {
        val (filter, type) = data
        val location = filter["location"]
        if (type == DiscoveryType.Map && location is FilterItem.Location && location.valID.size > 1) {
            val ctx = view.activity
            val title = view.string(R.string.discover_map_info_zoom_title)
            val message = view.string(R.string.discover_map_info_too_many_locations)
            val ok = view.string(R.string.ok)
            AlertDialog.Builder(ctx)
                .apply { if (title != null) setTitle(title) }
                .setCancelable(true)
                .setOnCancelListener { }
                .setOnDismissListener { }
                .apply { if (ok != null) setPositiveButton(ok) { _, _ -> } }
                .apply { if (message != null) setMessage(message) }
                .create()
                .apply { setOnShowListener { } }
                .show()
        }
    }
}
