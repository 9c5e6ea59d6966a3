/*
 * Logs an analytics click, then reads the current selected pin once and toggles the no-locality
 * selection through NoLocalityToggle.
 */
package application.ui.discover

import android.view.View

import common.extensions.activity
import common.extensions.logAnalytics

internal class NoLocalityButtonClick(private val attachedView: View) : View.OnClickListener {
    override fun onClick(v: View) {
        attachedView.activity.logAnalytics("mapa_buttony", "bez_lokality", "klik")
        selectedAdvert.take(1).subscribe(NoLocalityToggle)
    }
}
