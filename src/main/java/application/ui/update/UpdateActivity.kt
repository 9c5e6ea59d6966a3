/*
 * Shows the app-update prompt: inflates the update layout, hands it to updateView for binding,
 * offers no toolbar navigation and logs the screen on every resume.
 */
package application.ui.update

import common.extensions.logScreen
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class UpdateActivity : ToolbarActivity(
    setContent = {
        val view = layoutInflater.inflate(R.layout.activity_update_layout, null)
        view.updateView()
        setContentView(view)
    },
    navigation = Navigation.none,
    backArrowColor = R.color.white
) {

    override fun onResume() {
        super.onResume()
        logScreen("obrazovka aktualizácia")
    }
}
