/*
 * Binds the loading placeholder item by applying the loading effect to its advert_empty_container
 * frame.
 */
package application.ui.discover

import android.view.View
import android.widget.FrameLayout
import common.extensions.loadingEffect
import sk.azet.nehnutelnosti.R

object LoadingAdvertItemBinder : (View) -> Unit {
    override fun invoke(view: View) {
        view.findViewById<FrameLayout>(R.id.advert_empty_container).loadingEffect()
    }
}
