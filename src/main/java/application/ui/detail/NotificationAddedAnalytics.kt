/*
 * Logs the detail-screen event for adding to favourites with a notification, labelled with the
 * category name; a null category logs nothing.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import database.Categories.Model
import rx.functions.Action1

internal class NotificationAddedAnalytics(
    private val view: View
) : Action1<Model?> {

    override fun call(model: Model?) {
        model?.let {
            view.activity.logAnalytics(
                category = "detail",
                action = "pridat-do-oblubenych-notifikacia",
                label = it.name
            )
        }
    }
}
