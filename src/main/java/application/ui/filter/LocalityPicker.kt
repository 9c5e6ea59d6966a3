/*
 * Toolbar screen that inflates the locality picker layout, runs filterLocality on it, then shows
 * it with up navigation.
 */
package application.ui.filter

import common.extensions.logScreen
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class LocalityPicker : ToolbarActivity(
    {
        val view = layoutInflater.inflate(R.layout.filter_locality_picker, null)
        view.filterLocality()
        setContentView(view)
    },
    Navigation.up,
    R.color.white
)
{
    override fun onResume()
    {
        super.onResume()

        // Logs the screen on every resume, so returning here counts again.
        logScreen("full screen mapa")
    }
}
