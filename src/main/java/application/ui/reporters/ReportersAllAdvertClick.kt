/*
 * Toggles an advert's favourite status on click. It first logs an analytics event whose action
 * depends on whether the advert has an observer. It then hands the current session to
 * ReportersAllFavouriteAction.
 */
package application.ui.reporters

import android.view.View
import application.state
import common.extensions.activity
import common.extensions.logAnalytics
import model.advertisements.Advert

class ReportersAllAdvertClick(
        val whenAttachedView: View,
        val advert: Advert) : View.OnClickListener {

    override fun onClick(view: View) {
        whenAttachedView.activity.logAnalytics("hladania",
                if (advert.hasObserver) "zrusit-oblubene-detail" else "pridat-do-oblubenych-detail",
                advert.title)
        // take(1) handles only the current session emission, so each click runs the favourite
        // action at most once, not on every later session change.
        whenAttachedView.state.session.take(1).subscribe(ReportersAllFavouriteAction(
                advert, whenAttachedView))
    }

}
