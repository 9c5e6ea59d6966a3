/*
 * Wires the home screen once its view is attached: it sets up a four-page dashboard pager,
 * connects the bottom navigation bar to it, and subscribes to app state streams through bind. Most
 * bindings follow one pattern: they show a snackbar for a finished Value or Error, then send a
 * matching Clean event through send so that state is reset. Selecting a tab moves the pager, logs
 * analytics and screens, and can send load events, while reselecting a tab scrolls its list to the
 * top. The starting tab comes from an intent extra, and page changes toggle the reporters floating
 * button.
 */
package application.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.NoSwipePager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import api.PropError
import app.AppEvent
import application.send
import application.state
import application.ui.discover.discoverScrollToTop
import application.ui.reporters.reportersScrollToTop
import common.extensions.BottomNavigation
import common.extensions.BottomNavigationView
import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.handleAndResolveError
import common.extensions.hideKeyboard
import common.extensions.imageDimensions
import common.extensions.logAnalytics
import common.extensions.logScreen
import common.extensions.showFeedbackRemindDialog
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.rx.whenAttached
import common.support.MovableFabSingle
import functional.State
import functional.valueOrNull
import login.LoginType
import model.UpdateState
import model.advertisements.AddReporters
import model.advertisements.RemoveReporters
import sk.azet.nehnutelnosti.R
import com.google.android.material.snackbar.Snackbar

/**
 * Intent extra key read near the end of home() to choose the starting tab: values 0 to 3 map to
 * the four tabs.
 */
const val NOTIFICATION_PAGE_SCROLL = "Notification_page_scroll"

/**
 * Everything inside runs through whenAttached, and each bind call subscribes its lambda to a state
 * stream for as long as that scope lasts.
 */
fun View.home(): Unit = whenAttached { bind ->
    send(AppEvent.CleanAddToFavouriteAfterLogin)

    findViewById<NoSwipePager>(R.id.dashboard_viewpager).apply {
        adapter = DashboardTabAdapter(activity)
        // The tabs use pager indices 0 to 3, so a limit of 3 keeps all four pages created while
        // switching between them.
        offscreenPageLimit = 3
    }
    // Ask for feedback after enough app opens or once the reminder time has passed
    bind(state.feedbackDialog) { (appOpen, remindAt) ->
        if (remindAt != Long.MAX_VALUE && (appOpen >= 5 && appOpen != Int.MAX_VALUE || remindAt <= System.currentTimeMillis())) {
            // Reached only when remindAt is not Long.MAX_VALUE and either appOpen is at least 5 (but
            // not Int.MAX_VALUE) or remindAt is now or past. For example, appOpen 5 with remindAt in the
            // future still shows the dialog.
            activity.logScreen("zaujíma nás váš názor")
            activity.showFeedbackRemindDialog()
        }
    }

    bind(state.addReporters) {
        // Only Value and Error count as finished. Any other state, such as loading, shows nothing
        // and sends no clean event.
        val success = it is State.Value<AddReporters>

        if (success) activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(string(R.string.reporters_add_dialog_success))
        // The error payload is cast to PropError and turned into a message by
        // handleAndResolveError before it is shown.
        if (it is State.Error<*>) activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(context.handleAndResolveError((it as State.Error<PropError>).value))

        // The clean event is sent only after a finished result, which resets addReporters so the
        // same result is not handled again.
        if (success || it is State.Error<*>) send(AppEvent.CleanAddReporter)
    }

    bind(state.removeReporter) {
        val success = it is State.Value<RemoveReporters>
        if (success) activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(string(R.string.reporters_delete_dialog_success))
        if (it is State.Error<*>) activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(context.handleAndResolveError((it as State.Error<PropError>).value))

        if (success || it is State.Error<*>) send(AppEvent.CleanRemoveReporter)
    }

    bind(state.updateReporter) {
        // Unlike the two bindings above, success here is checked against State.Value of any type.
        val success = it is State.Value<*>
        if (success) activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(string(R.string.reporters_update_dialog_success))
        if (it is State.Error<*>) activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(context.handleAndResolveError((it as State.Error<PropError>).value))
        if (success || it is State.Error<*>) send(AppEvent.CleanUpdateReporter)
    }

    // Emits a map of entries to their states. Errored entries show one snackbar and are cleaned
    // together, and succeeded entries are cleaned with no message. For example, {a: Error, b:
    // Value, c: Loading} shows a's error, sends CleanRemoveFromFav([a]) and then
    // CleanRemoveFromFav([b]), and leaves c as it is.
    bind(state.removeFromFavAll) {

        it.filterValues { state -> state is State.Error<*> }.takeIf { errors -> errors.isNotEmpty() }?.let { e ->
            val errors = e.values.map { it as State.Error<PropError> }
            errors.forEach { context.handleAndResolveError(it.value) }

            // first() cannot throw here, because takeIf above lets through only a non-empty error
            // map.
            val error = errors.first()

            activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(
                context.handleAndResolveError(
                    error.value
                )
            )

            send(AppEvent.CleanRemoveFromFav(e.keys.toList()))
        }

        it.filterValues { state -> state is State.Value<*> }.takeIf { success -> success.isNotEmpty() }?.let { e ->
            send(AppEvent.CleanRemoveFromFav(e.keys.toList()))
        }

    }

    // Same split as removeFromFavAll, but successes also show a single snackbar, however many
    // entries succeeded together.
    bind(state.addToFavAll) {

        it.filterValues { state -> state is State.Error<*> }.takeIf { errors -> errors.isNotEmpty() }?.let { e ->

            val errors = e.values.map { it as State.Error<PropError> }
            errors.forEach { context.handleAndResolveError(it.value) }

            val error = errors.firstOrNull()

            if (error != null) {
                activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(
                    context.handleAndResolveError(
                        error.value
                    )
                )
            }

            send(AppEvent.CleanAddToFav(e.keys.toList()))
        }

        it.filterValues { state -> state is State.Value<*> }.takeIf { success -> success.isNotEmpty() }?.let { e ->

            activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(
                string(
                    R.string.advert_add_to_fav
                )
            )

            send(AppEvent.CleanAddToFav(e.keys.toList()))
        }

    }

    // Every emission opens a new session-expired dialog. The positive button selects the fourth
    // tab, and the cancel, dismiss and negative handlers do nothing.
    bind(state.forceLogOut) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(string(R.string.session_expired_dialog_title))
        builder.setCancelable(true)
        builder.setOnCancelListener { }
        builder.setOnDismissListener { }
        builder.setPositiveButton(string(R.string.profile_login)) { _, _ ->
            findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(
                BottomNavigation.FOURTH
            )
        }
        builder.setNegativeButton(string(R.string.reporters_add_dialog_negative)) { _, _ -> }
        builder.setMessage(string(R.string.session_expired_dialog_body))
        builder.create().show()
    }

    // skip(1) drops the first value seen on subscribe, so the reset and reload events below fire
    // only on a later session change.
    bind(state.distinctSession.skip(1)) {
        it?.valueOrNull?.also {
            // Both branches reset adverts, reporters and both detail states. Only a session that
            // is not Unauthorized also sends LoadObservers.
            if (it !is LoginType.Unauthorized) listOf(
                AppEvent.ResetAndLoadAdverts(activity.imageDimensions),
                AppEvent.ResetAndLoadReporters,
                AppEvent.ResetDetails,
                AppEvent.ResetReportersDetail,
                AppEvent.LoadObservers
            ).forEach(::send)
            else
                listOf(
                    AppEvent.ResetAndLoadAdverts(activity.imageDimensions),
                    AppEvent.ResetAndLoadReporters,
                    AppEvent.ResetDetails,
                    AppEvent.ResetReportersDetail
                ).forEach(::send)
        }
    }


    findViewById<BottomNavigationView>(R.id.home_bottombar).navigation(
        { findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(BottomNavigation.FIRST) },
        { findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(BottomNavigation.SECOND) },
        { findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(BottomNavigation.THIRD) },
        { findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(BottomNavigation.FOURTH) }
    )

    // Selects the first tab before the onTabSelected and onTabReselected handlers below are
    // registered. The intent extra may select another tab later.
    findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(
        BottomNavigation.FIRST
    )

    // Each reportersBadges value is handed straight to the bottom bar's setBadge.
    bind(state.reportersBadges) {
        findViewById<BottomNavigationView>(R.id.home_bottombar).setBadge(
            it
        )
    }

    // Every tab change first hides the keyboard. Each tab then shows its own pager page without
    // animation, since setCurrentItem is called with false.
    findViewById<BottomNavigationView>(R.id.home_bottombar).onTabSelected { bottomNavBar ->
        activity.hideKeyboard()
        when (bottomNavBar) {
            BottomNavigation.FIRST -> {
                findViewById<NoSwipePager>(R.id.dashboard_viewpager).setCurrentItem(0, false)
                activity.logAnalytics( "domov", "panel_domov_klik", "default")
                activity.logScreen( "domáca obrazovka")
            }

            BottomNavigation.SECOND -> {
                findViewById<NoSwipePager>(R.id.dashboard_viewpager).setCurrentItem(1, false)

                activity.logScreen( "obľúbené")
                activity.logAnalytics( "oblubene", "panel_oblubene_klik", "default")

            }

            BottomNavigation.THIRD -> {
                // Sent before the pager switches to page 2, so reporters are loaded each time this
                // tab is selected.
                send(AppEvent.LoadReporters)

                findViewById<NoSwipePager>(R.id.dashboard_viewpager).setCurrentItem(2, false)
                activity.logScreen( "zobrazenie vyhľadávaní")
                activity.logAnalytics( "hladania", "panel_hladania_klik", "default")
            }

            BottomNavigation.FOURTH -> {
                // Each selection of this tab opens a new subscription. It skips Loading states,
                // and take(1) ends it after the first settled session value, which picks the
                // screen name to log.
                bind(state.session.filter { it !is State.Loading }.take(1)) {
                    it?.valueOrNull?.also {
                        if (it !is LoginType.Unauthorized)
                            activity.logScreen( "profil obrazovka prihlasený používateľ")
                        else activity.logScreen( "profil obrazovka na login")
                    } ?: run {
                        activity.logScreen( "profil obrazovka prihlasený používateľ")
                    }
                }
                findViewById<NoSwipePager>(R.id.dashboard_viewpager).setCurrentItem(3, false)
                activity.logAnalytics( "profil", "panel_profil_klik", "default")
            }
            BottomNavigation.UNKNOWN -> {
            }
        }
    }

    // Reselecting the first or second tab pushes Unit into that list's scroll-to-top subject. The
    // third tab also reloads reporters before scrolling, and the fourth tab does nothing.
    findViewById<BottomNavigationView>(R.id.home_bottombar).onTabReselected {
        when (it) {
            BottomNavigation.UNKNOWN -> Unit
            BottomNavigation.FIRST -> discoverScrollToTop.onNext(Unit)
            BottomNavigation.SECOND -> favouritesScrollToTop.onNext(Unit)
            BottomNavigation.THIRD -> {
                send(AppEvent.LoadReporters)
                reportersScrollToTop.onNext(Unit)
            }
            BottomNavigation.FOURTH -> Unit
        }
    }

    // getIntExtra returns -1 when the extra is missing. That value, or any value outside 0 to 3,
    // falls to the else branch, so for example 2 selects THIRD and -1 or 7 select FIRST.
    activity.intent.getIntExtra(NOTIFICATION_PAGE_SCROLL, -1).let {
        when (it) {
            0 -> findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(
                BottomNavigation.FIRST
            )
            1 -> findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(
                BottomNavigation.SECOND
            )
            2 -> findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(
                BottomNavigation.THIRD
            )
            3 -> findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(
                BottomNavigation.FOURTH
            )
            else -> findViewById<BottomNavigationView>(R.id.home_bottombar).selectNavigation(
                BottomNavigation.FIRST
            )
        }
    }

    // Clears earlier listeners first, so running this block again on the same pager does not stack
    // duplicate listeners.
    findViewById<NoSwipePager>(R.id.dashboard_viewpager).clearOnPageChangeListeners()

    findViewById<NoSwipePager>(R.id.dashboard_viewpager).addOnPageChangeListener(object :
        ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // The reporters floating button shows only on page 2, the third tab, and is hidden on
            // every other page.
            findViewById<MovableFabSingle>(R.id.reporters_floating).beVisibleIf(position == 2)
        }

        // Only page selection matters. Scroll progress and scroll-state changes are ignored.
        override fun onPageScrolled(p1: Int, p2: Float, p3: Int) = Unit
        override fun onPageScrollStateChanged(p1: Int) = Unit
    })

    bind(state.update) {

        // Only NotLatestVersion shows anything: a long snackbar whose action starts an ACTION_VIEW
        // intent for the app's store page. Other update states are ignored.
        if (it is UpdateState.NotLatestVersion) {
            Snackbar.make(activity.findViewById<CoordinatorLayout>(R.id.home_layout), string(R.string.update_available), Snackbar.LENGTH_LONG).apply {
                setAction(string(R.string.update_action)) {

                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=sk.azet.nehnutelnosti")
                        )
                    )
                }
            }.show()
        }
    }

}
