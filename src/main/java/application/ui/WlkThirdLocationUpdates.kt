/*
 * Maps a permission result to a location stream: the activity's provider updates when granted is
 * true, otherwise an empty observable that completes without emitting.
 */
package application.ui

import android.location.Location
import android.view.View
import application.common.extensions.locationProviderUpdates
import common.extensions.activity
import rx.Observable
import rx.functions.Func1

class WlkThirdLocationUpdates(private val view: View) :Func1<Boolean, Observable<out Location>> {
    override fun call(granted: Boolean?): Observable<out Location> {
       return if(granted!!) view.activity.locationProviderUpdates() else Observable.empty()
    }
}
