package application.ui.detail

import android.view.View
import common.extensions.activity
import common.extensions.logAnalytics

/**
 * Logs a tap on a seller ad; position is its index after the current ad was filtered out.
 */
internal class SimilarItemAnalytics(
    private val thisWhenAttached: View,
    private val position: Int
) : Function0<Unit> {

    override fun invoke() {
        thisWhenAttached.activity.logAnalytics(
            category = "detail",
            action = "inzeraty-predajcu",
            label = position.toString()
        )
    }
}
