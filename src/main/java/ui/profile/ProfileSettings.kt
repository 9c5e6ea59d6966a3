package ui.profile

import common.extensions.logScreen
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

/**
 * The lambda inflates the settings layout, wires its rows, then sets it as content.
 */
class ProfileSettings : ToolbarActivity({
    val view = layoutInflater.inflate(R.layout.profile_settings, null)
    view.profileSettings()
    setContentView(view)
}, Navigation.up, R.color.white) {

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen logs it again.
        logScreen("profil obrazovka nastavenia")
    }

}
