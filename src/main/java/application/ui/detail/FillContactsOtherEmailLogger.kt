/*
 * Logs an analytics event for the other-email contact path with the category name as its label. It
 * uses the same action string as FillContactsEmailLogger.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import database.Categories
import rx.functions.Action1

class FillContactsOtherEmailLogger<T>(val view: View) : Action1<T> {
    override fun call(category: T) {
        category?.let {
            view.activity.logAnalytics(
                    category = "detail",
                    action = "kontaktovanie-email",
                    label = (it as Categories.Model).name)
        }
    }
}
