/*
 * Logs the detail-view analytics event labelled with the category name; a null category logs
 * nothing.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import database.Categories.Model

internal class CategoryViewAnalytics(
    private val view: View
) : Function1<Model?, Unit> {

    override fun invoke(model: Model?) {
        model?.let {
            view.activity.logAnalytics(
                category = "detail",
                action = "zobrazenie-detailu",
                label = it.name
            )
        }
    }
}
