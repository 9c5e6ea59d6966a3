/*
 * Reacts to a reporter switch being toggled: turning it on first asks the host activity to check
 * the notification permission, and in both states the cache then receives a fresh reporter info
 * snapshot.
 */
package application.ui.filter

import android.view.View
import common.extensions.activity
import io.checkNotificationsPermission
import rx.subjects.BehaviorSubject

class FilterAgentInfoSwitchHandler(private val view: View,
                                   private val cache: BehaviorSubject<FilterReporterInfo>)
    : (@ParameterName("isChecked") Boolean) -> Unit {

    override fun invoke(isChecked: Boolean) {
        if (isChecked) view.activity.checkNotificationsPermission()
        cache.onNext(view.currentReporterInfo())
    }
}
