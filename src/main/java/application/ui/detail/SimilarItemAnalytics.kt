/*
 * Logs the seller-adverts analytics event, labelled with the item's position in the filtered list.
 */
package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics

internal class SimilarItemAnalytics(
    private val view: View,
    private val position: Int
) : Function0<Unit> {

    override fun invoke() {
        view.activity.logAnalytics(
            category = "detail",
            action = "inzeraty-predajcu",
            label = position.toString()
        )
    }
}
