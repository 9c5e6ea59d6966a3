/*
 * Drives the saved-search (reporter) screen: `search` sends a load event, then binds state streams
 * to a refreshable list that shows reporter cards, a loading placeholder, a full error item or an
 * empty state. `showReporters` builds one card per enabled reporter through `showReporter`, and
 * each card holds a horizontal advert strip and a popup menu. The menu edits, changes
 * notifications for or deletes the reporter by sending `AppEvent`s or opening other screens. The
 * empty state binds advertisement and filter state on its own to show recent adverts and a save
 * shortcut. Data arrives through `state` and leaves through `send`, and the floating button allows
 * adding only while fewer than 10 reporters exist.
 */
package application.ui.reporters

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.AppEvent

import application.io
import application.send
import application.state
import application.ui.detail.startDetailAdvertisements
import application.ui.discover.EMPTY_TAG
import application.ui.discover.ERROR_TAG
import application.ui.discover.getLocationListID
import application.ui.discover.saveReporterDialog
import application.ui.discover.showFullErrorState
import application.ui.filter.startFilterActivity

import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.dialog
import common.extensions.getFilterFromString
import common.extensions.imageDimensions
import common.extensions.getLocationFromJson
import common.extensions.handleAndResolveError
import common.extensions.loadFit
import common.extensions.loadingEffect
import common.extensions.logAnalytics
import common.extensions.logScreen
import common.extensions.RatioImageView
import common.extensions.showLoading
import common.extensions.similarItem
import common.extensions.string
import common.extensions.toHtml
import common.extensions.toHtmlOriginal
import common.latestToPair
import common.rx.whenAttached
import common.support.HorizontalListView
import common.support.ListItem
import common.support.MovableFabSingle
import common.support.RecyclerListView
import common.support.showAs

import database.ParameterValues

import functional.rem
import functional.State
import functional.Update

import login.LoginType

import model.FilterContent
import model.FilterContentWrapper
import model.advertisements.Reporter
import model.advertisements.ReporterAdvert

import rx.subjects.PublishSubject

import sk.azet.nehnutelnosti.R

/**
 * Each emission scrolls the reporters list back to position 0 while `search` is bound, so any code
 * can trigger it without holding the view.
 */
val reportersScrollToTop: PublishSubject<Unit> = PublishSubject.create()

/**
 * `LoadReporters` is sent on every attach, before any of the state bindings below are made.
 */
fun View.search() {
    whenAttached { bind ->
        send(AppEvent.LoadReporters)

        this.findViewById<Toolbar>(R.id.reporters_toolbar).title = string(R.string.reporters_title)

        bind.invoke(reportersScrollToTop) {
            this@search.findViewById<RecyclerListView>(R.id.reporters_items).scrollToPosition(0)
        }

        bind.invoke(state.reporters) {
            when (it) {
                is State.Value -> {
                    this@search.showReporters(it.value.data)

                    // Sums over every reporter, including disabled ones that `showReporters`
                    // hides; for example, counts of 2, 0 and 3 send a badge of 5.
                    val changed = it.value.data.fold(0) { sum, item -> sum + item.changedAdsCount }
                    send(AppEvent.UpdateReportersBadges(changed))

                    // In the value state the data already exists, so pull-to-refresh sends
                    // `RefreshReporters`; the error branch instead sends a full `LoadReporters`.
                    this@search.findViewById<SwipeRefreshLayout>(R.id.reporters_refresh).setOnRefreshListener { send(AppEvent.RefreshReporters) }

                    val refresh = it.value.refresh
                    // A failed refresh still carries the old data, but the list cards drawn just
                    // above are replaced by a single full error item.
                    if (refresh is Update.Error) {
                        context.handleAndResolveError(refresh.value)
                        this@search.findViewById<RecyclerListView>(R.id.reporters_items).show(listOf(showFullErrorState(refresh.value, AppEvent.LoadReporters)))
                    }
                    // The spinner stays visible only while the refresh is `Running`; both success
                    // and error stop it.
                    this@search.findViewById<SwipeRefreshLayout>(R.id.reporters_refresh).isRefreshing = refresh is Update.Running
                }

                is State.Error -> {
                    // With no data to refresh, pulling down restarts the whole load.
                    this@search.findViewById<SwipeRefreshLayout>(R.id.reporters_refresh).setOnRefreshListener { send(AppEvent.LoadReporters) }
                    this@search.findViewById<SwipeRefreshLayout>(R.id.reporters_refresh).isRefreshing = false

                    context.handleAndResolveError(it.value)
                    this@search.findViewById<RecyclerListView>(R.id.reporters_items).show(listOf(showFullErrorState(it.value, AppEvent.LoadReporters)))
                }

                is State.Loading -> {
                    // The loading placeholder replaces only an empty list, an error state or an idle empty state
                    val firstView = this@search.findViewById<RecyclerListView>(R.id.reporters_items).getChildAt(0)?.tag
                    // Loading keeps the current content unless the list is empty, shows the error
                    // item, or shows the empty state while no refresh is running. Reporter cards
                    // are kept. An empty state shown during a pull-to-refresh is also kept.
                    if (this@search.findViewById<RecyclerListView>(R.id.reporters_items).adapter?.itemCount != 0 &&
                        firstView != ERROR_TAG && (firstView != EMPTY_TAG || this@search.findViewById<SwipeRefreshLayout>(R.id.reporters_refresh).isRefreshing)) {
                        // Returns only from this state lambda, so the other bindings stay active.
                        return@invoke
                    }
                    this@search.findViewById<RecyclerListView>(R.id.reporters_items).show(reportersLoading())
                }
            }
        }


        // The single progress bar reflects all four reporter operations: add, remove, update and
        // load.
        bind.showLoading(
            this@search.findViewById<ProgressBar>(R.id.progress),
            listOf(
                this@whenAttached.state.addReporters,
                this@whenAttached.state.removeReporter,
                this@whenAttached.state.updateReporter,
                this@whenAttached.state.reporters
            )
        )

        // Pairs the session with the reporters hash so that both values are present whenever
        // either one changes.
        bind.invoke(this@whenAttached.state.session latestToPair this@whenAttached.state.reportersHash) {

            // An unauthorized session with no hash has no reporters to fetch, so the empty state
            // is shown directly.
            if (it.first is State.Value && (it.first as State.Value<*>).value is LoginType.Unauthorized && it.second == null) {
                showReporters(listOf())
            }

            // Pull-to-refresh is disabled under exactly the same condition that forces the empty
            // state above.
            this@search.findViewById<SwipeRefreshLayout>(R.id.reporters_refresh).isEnabled = !(it.first is State.Value && (it.first as State.Value<*>).value is LoginType.Unauthorized && it.second == null)
        }
    }
}

/**
 * Emptiness is tested before disabled reporters are filtered out, so the empty state appears only
 * when the received list has no entries at all.
 */
fun View.showReporters(reporters: List<model.advertisements.Reporter>) {
    this.findViewById<RecyclerListView>(R.id.reporters_items).show(
        if (reporters.isEmpty())
            listOf(emptyState())
        else
            reporters
                .filter { it.isEnabled }
                .map { showReporter(it) }
    )

    // The listener is reinstalled on each call, so the limit check uses the latest list, with
    // disabled reporters counted. At 10 or more, the limit dialog opens instead of the filter
    // screen.
    this.activity.findViewById<MovableFabSingle>(R.id.reporters_floating).setOnClickListener {
        if (reporters.size < 10) {
            context.startFilterActivity(FilterContentWrapper(FilterContent.AddReporter))
        } else {
            fullReportersDialog()
        }
        activity.logAnalytics("hladania", "pridat_hladanie", "klik")
    }
}

/**
 * An informational dialog with only a positive button and no action attached.
 */
fun View.fullReportersDialog(): AlertDialog = context.dialog(
    title = string(R.string.reporters_limit_title),
    message = string(R.string.reporters_limit_text),
    positiveText = string(R.string.ok)
)

/**
 * One shimmering item that stands in for the whole list while reporters load.
 */
private fun reportersLoading(): List<ListItem> = listOf(showAs(R.layout.reporters_empty_item) {
    this.findViewById<FrameLayout>(R.id.reporter_empty_container).loadingEffect()
})

/**
 * Builds a reporter card; the title row and the "all" link both open the reporter's full result
 * list by `reporter.id`.
 */
fun showReporter(reporter: Reporter): ListItem = showAs(R.layout.reporters_main) {
    this.findViewById<TextView>(R.id.reporters_title).text = reporter.name
    this.findViewById<LinearLayout>(R.id.reporters_title_wrapper).setOnClickListener {
        activity.logAnalytics("hladania", "nazov-hladania", "klik")
        activity.logScreen("výsledky vyhľadávania z agenta")
        context.startReporterAllActivityWithId(reporter.id)
    }

    // A null or empty location list falls straight to the default subtitle. Otherwise one database
    // emission is mapped to names asynchronously, so the subtitle text may change after binding.
    reporter.searches
        .getLocationFromJson()
        ?.takeIf { it.isNotEmpty() }
        ?.let { ParameterValues.selectValueWithID(io.db, it).take(1) }
        ?.subscribe { setLocationSubtitle(it) }
        ?: this.findViewById<TextView>(R.id.reporters_subtitle).setText(string(R.string.reporters_location))

    // `%` binds `lastTimeRequested` as the first argument of `reporterAdvertItems`, which leaves
    // the one-argument function that `map` needs.
    this.findViewById<HorizontalListView>(R.id.reporters_recycler).show(
        if (reporter.advertisements.isEmpty())
            reportersAdvertEmpty()
        else
            reporter.advertisements.map(::reporterAdvertItems % reporter.lastTimeRequested)
    )

    // The link is hidden when only the no-adverts placeholder is shown.
    this.findViewById<TextView>(R.id.reporters_all).beVisibleIf(reporter.advertisements.isNotEmpty())
    this.findViewById<TextView>(R.id.reporters_all).setOnClickListener {
        activity.logAnalytics("hladania", "vsetky", "default")
        activity.logScreen("výsledky vyhľadávania z agenta")
        context.startReporterAllActivityWithId(reporter.id)
    }

    this.findViewById<ImageView>(R.id.reporters_more).setOnClickListener {
        activity.logAnalytics("hladania", "moznosti_hladania", "klik")
        PopupMenu(context, this.findViewById<ImageView>(R.id.reporters_more)).apply {
            this.menuInflater.inflate(R.menu.reporter_item_menu, this.menu)

            this.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.reporter_item_update -> {
                        activity.logAnalytics("hladania", "moznosti_hladania", "upravit")
                        // Prefills the filter screen in update mode with the reporter's current
                        // settings, parsing its filter from the `searches` string.
                        val filterContent = FilterContent.UpdateReporter(
                            name = reporter.name,
                            email = reporter.email,
                            reporterId = reporter.id,
                            filter = reporter.searches.getFilterFromString(),
                            emailEnabled = reporter.emailNotificationsEnabled,
                            pushEnabled = reporter.pushNotificationsEnabled,
                            emailFrequency = reporter.emailNotificationsFrequency
                        )

                        context.startFilterActivity(FilterContentWrapper(filterContent))
                    }

                    R.id.reporter_item_notifications -> {
                        // `this@showAs` is the card view, so the notifications dialog is attached
                        // to the card and not to the popup.
                        this@showAs.reporterNotificationsDialog(
                            reporter.name,
                            reporter.id,
                            reporter.email,
                            reporter.searches,
                            reporter.pushNotificationsEnabled,
                            reporter.emailNotificationsEnabled,
                            reporter.emailNotificationsFrequency
                        )
                    }

                    R.id.reporter_item_delete -> {
                        // Removal is sent only from the positive button; cancelling just logs the
                        // choice.
                        context.dialog(
                            string(R.string.reporters_delete_dialog_title, reporter.name),
                            null,
                            positiveText = string(R.string.reporters_delete_dialog_positive),
                            negativeText = string(R.string.reporters_delete_dialog_negative),
                            onCancel = {
                                activity.logAnalytics("hladania", "moznosti_hladania", "zrusit")
                            },
                            onPositive = {
                                activity.logAnalytics("hladania", "moznosti_hladania", "vymazat")
                                send(AppEvent.RemoveReporter(reporter.id))
                            }
                        )
                    }
                }
                // Every menu click is reported as handled, including ids not matched above.
                true
            }

            this.show()
        }
    }
}

/**
 * Duplicate `valID`s collapse to one entry, and names are joined with a bullet. For example,
 * [A(1), A(1), B(2)] gives "A • B". An empty list leaves the subtitle untouched.
 */
private fun View.setLocationSubtitle(given: List<ParameterValues.Model>) {
    (given.takeIf { it.isNotEmpty() })
        ?.distinctBy { it.valID }
        ?.let {
            this.findViewById<TextView>(R.id.reporters_subtitle).text = it.joinToString(" • ") { it.newName }
        }
}

/**
 * A static placeholder item with no bindings.
 */
private fun reportersAdvertEmpty(): List<ListItem> = listOf(showAs(R.layout.reporters_no_advertisements) { Unit })

/**
 * The creation time is divided by 1000 before the comparison. With `lastTimeRequested` 1000 and
 * `timeCreatedReal` 1 500 000, 1500 > 1000 shows the marker. A null time hides it.
 */
private fun reporterAdvertItems(lastTimeRequested: Long, detail: ReporterAdvert): ListItem = showAs(R.layout.reporter_advert_item) {

    this.findViewById<RatioImageView>(R.id.reporter_advert_item_image).loadFit(detail.photo.toString())

    // The first letter of the price is capitalized before the string is parsed as HTML.
    this.findViewById<TextView>(R.id.reporter_advert_item_price).text = detail.price.capitalize().toHtml()
    this.findViewById<TextView>(R.id.reporter_advert_item_subtext).text = detail.title.toHtml()

    this.findViewById<CardView>(R.id.advert_reporters_top_card).beVisibleIf(detail.top)
    this.findViewById<CardView>(R.id.advert_reporters_premium_card).beVisibleIf(detail.premium)
    // An advert is new when it was created after the reporter was last requested (seconds)
    this.findViewById<ImageView>(R.id.reporter_advert_item_isnew).beVisibleIf(detail.timeCreatedReal?.let { lastTimeRequested < it / 1000 } ?: false)

    this@showAs.setOnClickListener {
        activity.logAnalytics("hladania", "detail_inzeratu", "klik")
        context.startDetailAdvertisements(detail.id)
    }
}

/**
 * `EMPTY_TAG` lets the loading branch of `search` recognise this item and swap it for the
 * placeholder.
 */
private fun emptyState(): ListItem = showAs(R.layout.reporters_empty_state) {
    this@showAs.tag = EMPTY_TAG

    // The item binds on its own attach, so its advert subscriptions follow the item's lifetime
    // rather than the screen's.
    this@showAs.whenAttached { bind ->
        bind.invoke(this@whenAttached.state.advertisements) {
            when (it) {
                // A null advertisement state means nothing has been requested yet, so this item
                // requests adverts sized for the current activity.
                null -> {
                    this@whenAttached.send(AppEvent.LoadAdverts(this@whenAttached.activity.imageDimensions))
                }
                is State.Value -> {

                    // Reads the current filter once; when it yields no location query, the default
                    // location text is shown.
                    this@whenAttached.state.filter.take(1).subscribe { filter ->
                        this@whenAttached.getLocationListID(filter)?.take(1)
                                ?.subscribe { this@whenAttached.setLocationListSubtitle(it) }
                                ?: this@whenAttached.findViewById<TextView>(R.id.reporter_empty_location).setText(string(R.string.reporters_location))
                    } ?: this@whenAttached.findViewById<TextView>(R.id.reporter_empty_location).setText(string(R.string.reporters_location))

                    // Recent adverts are reused as similar-item cards in the horizontal strip.
                    this@whenAttached.findViewById<HorizontalListView>(R.id.reporters_last_advertisements_recycler).show(
                        it.value.advertisements.advertisements.map { it.similarItem() }
                    )

                    // The recent-adverts section shows only when a filter is set and at least one
                    // advert exists.
                    this@whenAttached.state.filter.take(1).subscribe { filter ->
                        this@whenAttached.findViewById<LinearLayout>(R.id.reporter_last_advertisements).beVisibleIf(
                            filter.isNotEmpty() && it.value.advertisements.advertisements.isNotEmpty()
                        )
                    }


                    // The filter is read at click time, so the dialog saves whatever filter is
                    // current, not the one seen at binding.
                    this@whenAttached.findViewById<TextView>(R.id.reporter_empty_state_save).setOnClickListener {
                        this@whenAttached.state.filter.take(1).subscribe {
                            this@whenAttached.saveReporterDialog(it)
                        }
                    }
                }
                is State.Loading -> {
                    // Only the horizontal strip shows a loading effect; the rest of the empty
                    // state stays as it is.
                    this@whenAttached.findViewById<HorizontalListView>(R.id.reporters_last_advertisements_recycler).show(advertHorizontalLoading())
                }
                else -> {
                }
            }
        }
    }

    // Builds the message as HTML so that the "save" word and the "+" sign are highlighted in
    // colour.
    this.findViewById<TextView>(R.id.reporters_empty_state_message).text = (" <html> <body> <p>" + string(R.string.reporters_empty_message_1) + "<font color='#cc1632'> " + string(R.string.reporters_empty_save) + "</font> " + string(R.string.reporters_empty_message_2) + " <font color='#cc1632'>+</font></p> </body> </html>").toHtmlOriginal()
}

/**
 * A null list gives the default text, while an empty list gives an empty string, since joining
 * nothing yields "".
 */
private fun View.setLocationListSubtitle(given: List<ParameterValues.Model>?) {
    this.findViewById<TextView>(R.id.reporter_empty_location).text = given
        ?.distinctBy { it.valID }
        ?.let { it.joinToString(" • ") { it.newName } }
        ?: string(R.string.reporters_location)
}

/**
 * Public so that other horizontal lists can reuse the same shimmering placeholder.
 */
fun advertHorizontalLoading(): List<ListItem> = listOf(showAs(R.layout.advert_horizontal_loading) {
    this.findViewById<FrameLayout>(R.id.advert_horizontal_main).loadingEffect()
})
