/*
 * Toolbar screen without up navigation that inflates the map-less locality layout and runs
 * localityWithoutMap before setContentView.
 */
package application.ui.filter

import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class LocalityWithoutMapActivity : ToolbarActivity(
        {
            val view = layoutInflater.inflate(R.layout.filter_locality_without_map, null)
            view.localityWithoutMap()
            setContentView(view)
        },
        Navigation.none
)
