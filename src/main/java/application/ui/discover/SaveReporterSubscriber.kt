/*
 * Receives the filter map taken for a save click and opens the save-reporter dialog with it.
 */
package application.ui.discover

import android.view.View
import model.FilterItem
import rx.functions.Action1

class SaveReporterSubscriber(private val view: View) : Action1<Map<String, FilterItem>> {

    override fun call(filterMap: Map<String, FilterItem>) {
        view.saveReporterDialog(filterMap)
    }
}
