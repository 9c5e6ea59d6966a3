/*
 * Logs an analytics click, clears the pager adapter, then always selects NoLocality, unlike
 * NoLocalityButtonClick, which deselects it when it is already chosen.
 */
package application.ui.discover

import android.view.View

import application.common.custom.AdvertisementsPagerAdapter

import common.extensions.activity
import common.extensions.logAnalytics

internal class ShowNoLocalityClick(private val attachedView: View, private val adapter: AdvertisementsPagerAdapter) : View.OnClickListener {
    override fun onClick(v: View) {
        attachedView.activity.logAnalytics("mapa_buttony", "zobrazit_bez_lokality", "klik")
        adapter.clear()
        selectedAdvert.onNext(PinType.NoLocality)
    }
}
