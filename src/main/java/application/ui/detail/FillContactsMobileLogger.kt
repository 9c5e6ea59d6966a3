/*
 * Logs a mobile-contact analytics event with the category name as its label. Null values log
 * nothing, and a non-null value is treated as a Categories.Model.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import database.Categories
import rx.functions.Action1

class FillContactsMobileLogger<T>(val view: View) : Action1<T> {
    override fun call(category: T) {
        category?.let {
            view.activity.logAnalytics(
                    category = "detail",
                    action = "kontaktovanie-mobil",
                    label = (it as Categories.Model).name)
        }
    }
}
