/*
 * Hosts the About screen. Its ToolbarActivity lambda inflates R.layout.about and fills it with
 * about() before setContentView, and onResume logs a screen view on each resume.
 */
package ui.profile

import common.extensions.logScreen
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class AboutActivity: ToolbarActivity({
    val view = layoutInflater.inflate(R.layout.about, null)
    view.about()
    setContentView(view)
}, Navigation.up, R.color.white) {

    override fun onResume() {
        super.onResume()
        logScreen("profil obrazovka informácie")
    }
}
