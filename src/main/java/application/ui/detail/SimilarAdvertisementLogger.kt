/*
 * Logs adding or removing a similar advert from favourites. The adding flag picks the action: true
 * gives "pridat-do-oblubenych-podobne-inzeraty". The category name becomes the label, and a null
 * value logs nothing.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import database.Categories
import rx.functions.Action1

class SimilarAdvertisementLogger<T>(val view: View, val adding: Boolean) : Action1<T> {
    override fun call(category: T) {
        category?.let {
            view.activity.logAnalytics(
                    category = "detail",
                    action = if(adding) "pridat-do-oblubenych-podobne-inzeraty" else "zrusit-oblubene-podobne-inzeraty",
                    label = (it as Categories.Model).name)
        }
    }
}
