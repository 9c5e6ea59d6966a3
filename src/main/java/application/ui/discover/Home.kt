/*
 * Wires the discovery screen's toolbar and map/list toggle to shared reactive state once the view
 * is attached. Filter and sort streams drive the filter indicator and the locality label.
 * actualDiscoverView holds the current view type: click handlers read it through take(1)
 * snapshots, and the toggle writes it. Clicks clear selectedAdvert before navigating, log
 * analytics tagged by the current view type, and the toggle also updates the feedback reminder
 * counter.
 */
package application.ui.discover

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.AppEvent
import application.send
import application.state
import application.ui.filter.startFilterActivity
import application.ui.filter.startLocalityWithoutMapDiscovery
import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.logAnalytics
import common.extensions.string
import common.latestToPair
import common.rx.whenAttached
import model.FilterContent
import model.FilterContentWrapper
import model.Sort
import rx.subjects.BehaviorSubject
import sk.azet.nehnutelnosti.R

/**
 * Starts as List; as a BehaviorSubject it replays the latest type to each new subscriber, so
 * take(1) in the handlers below reads the current value at once.
 */
val actualDiscoverView = BehaviorSubject.create<DiscoveryType>(DiscoveryType.List)

fun View.discover() {
    whenAttached { bind ->

        map()
        list()

        // The indicator shows when any filter key besides "location" is set or the sort is not
        // newest; for example, only a location with newest sort keeps it hidden, and adding any
        // other key shows it.
        bind(latestToPair(state.filter, state.sort)) { action ->
            val (filters, sort) = action
            findViewById<ImageView>(R.id.discovery_filter_indicator).beVisibleIf(
                filters.minus("location").isNotEmpty() || sort != Sort.newest
            )
        }

        // Each filter change reads the location list once, drops duplicate valIDs and joins the
        // names with " • ". An empty or null list falls back to the generic location text, and a
        // null observable takes the run branch below.
        bind(state.filter) { action ->
            getLocationListID(action)
                ?.take(1)
                ?.subscribe { list ->
                    findViewById<TextView>(R.id.discover_toolbar_locality).text =

                        list?.takeIf { it.isNotEmpty() }
                            ?.distinctBy { it.valID }
                            ?.joinToString(separator = " • ") { it.newName }
                            ?: string(R.string.advert_location)

                    findViewById<CardView>(R.id.discover_toolbar_card_view_filter)
                        .setOnClickListener {
                            // Opens the locality picker seeded with the first listed valID, or
                            // null when the list is empty.
                            startLocalityWithoutMapDiscovery("location", list.firstOrNull()?.valID)
                            selectedAdvert.onNext(null)
                        }
                } ?: run {
                findViewById<TextView>(R.id.discover_toolbar_locality).text = string(R.string.advert_location)
                findViewById<CardView>(R.id.discover_toolbar_card_view_filter)
                    .setOnClickListener {
                        startLocalityWithoutMapDiscovery("location", null)
                        selectedAdvert.onNext(null)
                    }
            }
        }

        // Both reads use take(1) on replaying subjects, so they snapshot the current view type and
        // filters rather than wait for new values.
        findViewById<TextView>(R.id.discover_agent)
            .setOnClickListener {
                actualDiscoverView.take(1)
                    .subscribe {
                        activity.logAnalytics(if (it == DiscoveryType.List) "vypis_buttony" else "mapa_buttony", "hladanie", "klik")
                    }
                state.filter.take(1)
                    .subscribe { filters ->
                        saveReporterDialog(filters)
                    }
            }

        findViewById<TextView>(R.id.discover_filter)
            .setOnClickListener {
                actualDiscoverView.take(1)
                    .subscribe {
                        activity.logAnalytics(if (it == DiscoveryType.List) "vypis_buttony" else "mapa_buttony", "filter", "klik")
                    }
                selectedAdvert.onNext(null)
                context.startFilterActivity(FilterContentWrapper(FilterContent.NoAnimation))
            }

        // In List mode the list frame and the beta card show, and the toggle label names the other
        // mode to switch to.
        bind(actualDiscoverView) { discoveredView ->
            findViewById<CardView>(R.id.discover_map_beta).beVisibleIf(
                discoveredView == DiscoveryType.List
            )
            findViewById<TextView>(R.id.discover_map_list).text = string(
                if (discoveredView == DiscoveryType.List) R.string.discover_map_advert
                else R.string.discover_list_advert
            )
            findViewById<FrameLayout>(R.id.discovery_list).beVisibleIf(discoveredView == DiscoveryType.List)
            findViewById<FrameLayout>(R.id.discovery_map).beVisibleIf(discoveredView == DiscoveryType.Map)
        }

        // Leaving List bumps the first value of the feedback pair and keeps the second, then logs
        // the click.
        findViewById<LinearLayout>(R.id.discover_map_list_layout).setOnClickListener {
            actualDiscoverView.take(1)
                .subscribe { type ->
                    if (type == DiscoveryType.List) {
                        state.feedbackDialog.take(1)
                            .subscribe { pair ->
                                // Count up without overflowing past Int.MAX_VALUE
                                send(
                                    AppEvent.FeedbackReminder(
                                        (if (pair.first != Int.MAX_VALUE) pair.first + 1 else Int.MAX_VALUE) to pair.second
                                    )
                                )
                            }
                        activity.logAnalytics("vypis_buttony", "mapa", "klik")
                    } else {
                        activity.logAnalytics("mapa_buttony", "vypis", "klik")
                    }
                }
            // The first take(1) block has already run with the old type, so the analytics and the
            // feedback count reflect the view being left; this block then flips to the other type.
            actualDiscoverView.take(1)
                .subscribe {
                    actualDiscoverView.onNext(
                        if (it == DiscoveryType.List) DiscoveryType.Map
                        else DiscoveryType.List
                    )
                }
        }
    }
}
