/*
 * Hosts the extended filter screen, built by the root view's filter extension with up navigation
 * and a white toolbar colour. The toolbar close and the back button log the same analytics event
 * before finishing. A location pick that returns under FILTER_LOCATION_ID is merged into
 * filterCache. Each resume decodes the intent's FilterContent to choose which screen name to log.
 */
package application.ui.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import common.and
import common.extensions.finishActivityIfNull
import common.extensions.logAnalytics
import common.extensions.logScreen
import gson.gson
import model.FilterContent
import model.FilterContentWrapper
import model.FilterItem
import navigation.Navigation
import navigation.ToolbarActivity
import sk.azet.nehnutelnosti.R

class FilterActivity : ToolbarActivity({
    val root = layoutInflater.inflate(R.layout.filter, null)
    root.filter()
    setContentView(root)
}, Navigation.up, R.color.white) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
            logAnalytics("rozsireny-filter", "zatvorit", "default")
            supportFinishAfterTransition()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILTER_LOCATION_ID && resultCode == Activity.RESULT_OK && data != null) {
            val name = data.getStringExtra("sk.azet.nehnutelnosti.location.name")
            val id = data.getIntExtra("sk.azet.nehnutelnosti.location.id", 0)
            // The returned name is the filter key. The id, which is 0 if the extra is absent, is
            // joined with the ids already stored under that key, then toSet removes duplicates.
            // take(1) reads the cache once, so the onNext below does not run this again.
            name?.let { name ->
                filterCache.take(1).subscribe { cached ->
                    val old = cached[name] as FilterItem.Location?
                    filterCache.onNext(cached + (name to FilterItem.Location(name, (old?.valID and id).toSet().toList())))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A missing FILTER_CONTENT extra goes to finishActivityIfNull along with a serialized
        // NoAnimation wrapper as the fallback JSON.
        val type = gson.fromJson(intent.getStringExtra(FILTER_CONTENT).finishActivityIfNull(this, gson.toJson(FilterContentWrapper(FilterContent.NoAnimation))), FilterContentWrapper::class.java).type
        if (type is FilterContent.AddReporter) {
            logScreen("vytvorenie agenta z hľadania")
        } else if (type is FilterContent.Discovery) {
            logScreen("rozšírený filter")
        }
    }

    override fun onBackPressed() {
        logAnalytics("rozsireny-filter", "zatvorit", "default")
        super.onBackPressed()
    }

}
