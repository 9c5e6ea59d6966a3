/*
 * Logs adding or removing a seller advert from favourites, choosing the action name by the adding
 * flag and labelling it with the category name; a null category logs nothing.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics
import database.Categories.Model
import rx.functions.Action1

internal class SellerAdFavouriteAnalytics(
    private val view: View,
    private val adding: Boolean
) : Action1<Model?> {

    override fun call(model: Model?) {
        model?.let {
            view.activity.logAnalytics(
                category = "detail",
                action = if (adding) "pridat-do-oblubenych-inzeraty-predajcu" else "zrusit-oblubene-inzeraty-predajcu",
                label = it.name
            )
        }
    }
}
