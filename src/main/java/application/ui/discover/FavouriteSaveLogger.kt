/*
 * Logs an analytics event whose category depends on the discovery type. Only List picks the list
 * category; any other type, null included, picks the map category.
 */
package application.ui.discover

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import rx.functions.Action1

class FavouriteSaveLogger(private val view: View) : Action1<DiscoveryType?> {
    override fun call(type: DiscoveryType?) {
        view.activity.logAnalytics(
                if (type == DiscoveryType.List) "vypis_buttony" else "mapa_buttony",
                "hladanie",
                "ulozit")
    }
}
