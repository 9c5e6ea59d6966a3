/*
 * Rx action that logs a detail-screen analytics event with the emitted category's name; a null
 * item logs nothing.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import database.Categories
import rx.functions.Action1

class RemoveFavouriteAnalyticsAction<T>(private val view: View) : Action1<T> {

    override fun call(t: T) {
        // T must be a Categories.Model or null; any other type makes the cast throw.
        val category = t as Categories.Model? ?: return
        view.activity.logAnalytics("detail", "zrusit-oblubene", category.name)
    }
}
