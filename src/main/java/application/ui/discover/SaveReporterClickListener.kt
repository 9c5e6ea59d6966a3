/*
 * On click, logs an analytics event, then reads the current filter and passes it to
 * SaveReporterSubscriber.
 */
package application.ui.discover

import android.view.View
import application.state
import common.extensions.activity
import common.extensions.logAnalytics

class SaveReporterClickListener(private val view: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.activity.logAnalytics("domov", "ulozit-hladanie", "klik")
        // take(1) stops after the first filter map, so later filter changes do not reopen the
        // dialog.
        view.state.filter
                .take(1)
                .subscribe(SaveReporterSubscriber(view))
    }
}
