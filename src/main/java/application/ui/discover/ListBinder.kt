/*
 * Sets up the discover list when its view is bound. It starts an advert load and offsets the
 * refresh spinner. It then binds the database-version, scroll-to-top and advertisements streams to
 * their handlers.
 */
package application.ui.discover

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.AppEvent
import application.send
import application.state
import common.extensions.activity
import common.extensions.imageDimensions
import common.extensions.px
import common.rx.BindFunction
import sk.azet.nehnutelnosti.R

object ListBinder : (View, BindFunction) -> Unit {
    override fun invoke(view: View, bind: BindFunction) {
        view.send(AppEvent.LoadAdverts(view.activity.imageDimensions))
        // The spinner's end offset is 56 converted by px, with its start at 0.
        view.findViewById<SwipeRefreshLayout>(R.id.refresh).setProgressViewOffset(false, 0, view.px(56))

        bind(view.state.dbVersion, ActualVersionLoader(view))
        bind(discoverScrollToTop, ScrollToTopBinder(view))
        bind(view.state.advertisements, AdvertsStateBinder(view))
    }
}
