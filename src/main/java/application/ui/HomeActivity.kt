/*
 * Dashboard activity that inflates the dashboard layout, binds it through home and sorts activity
 * results by request code: a location pick under DISCOVER_LOCATION_ID logs analytics and updates
 * the shared filter state, while every other result goes to the Facebook callback manager.
 */
package application.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.AppEvent
import application.io
import application.state
import application.send
import application.ui.discover.DISCOVER_LOCATION_ID
import com.facebook.CallbackManager
import common.extensions.imageDimensions
import common.extensions.logAnalytics
import database.ParameterValues
import model.FilterItem
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R
import ui.initFacebook

class HomeActivity : ToolbarActivity({
    val v = layoutInflater.inflate(R.layout.dashboard, null)
    v.home()
    setContentView(v)
}, Navigation.none) {
    // Created on first access, so no manager exists until something reads it.
    val facebookCallbackManager: CallbackManager by lazy {
        CallbackManager.Factory.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFacebook()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == DISCOVER_LOCATION_ID) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                val name = data.getStringExtra("sk.azet.nehnutelnosti.location.name")
                // A missing id extra yields 0, and that 0 is still used in the lookup and the
                // filter below.
                val id = data.getIntExtra("sk.azet.nehnutelnosti.location.id", 0)

                // Without a name nothing is logged or filtered, even if an id came back.
                name?.let {
                    // take(1) handles only the first emission, and analytics is skipped when no
                    // stored value matches the id.
                    ParameterValues.selectValueWithID(io.db, listOf(id))
                        .take(1).subscribe {
                            if (!it.isEmpty()) {
                                logAnalytics("domov", "hp_filter",
                                    it.first().name)
                            }
                        }

                    // Reads the current filter once and adds an entry keyed by the location name,
                    // so name "A" with id 7 adds "A" to Location("A", [7]).
                    state.filter.take(1).subscribe {
                        val f = it.plus(name to FilterItem.Location(name, listOf(id)))
                        send(AppEvent.UpdateFilter(f, imageDimensions))
                    }
                }
            }
        } else {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }
}
