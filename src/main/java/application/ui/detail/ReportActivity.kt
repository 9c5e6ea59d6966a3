/*
 * Shows the error-report screen: inflates the report layout, wires it with report(), and logs a
 * screen view on each resume.
 */
package application.ui.detail

import common.extensions.logScreen

import navigation.ToolbarActivity

import sk.azet.nehnutelnosti.R

class ReportActivity : ToolbarActivity({

    val layout = layoutInflater.inflate(R.layout.report, null)

    layout.report()

    setContentView(layout)
}) {
    override fun onResume() {
        super.onResume()
        logScreen("obrazovka nahlásiť chybu")
    }

}
