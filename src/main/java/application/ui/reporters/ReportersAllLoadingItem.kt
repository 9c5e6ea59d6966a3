/*
 * Applies loadingEffect to the advert empty container inside the given view. The view must contain
 * a view with that id, or the lookup finds nothing.
 */
package application.ui.reporters

import android.view.View
import android.widget.FrameLayout
import common.extensions.loadingEffect
import sk.azet.nehnutelnosti.R

object ReportersAllLoadingItem : (View) -> Unit {

    override fun invoke(emptyView: View) {
        emptyView.findViewById<FrameLayout>(R.id.advert_empty_container).loadingEffect()
    }

}
