/*
 * Sets up the filter screen and its list. It reads a FilterContentWrapper from the intent's JSON
 * extra and seeds the shared subjects filterCache and filterSort, either from app state or from an
 * UpdateReporter payload. It then binds streams that rebuild the recycler from the current filter
 * and the loaded form list. Filter changes send count loads and feed the histogram lambda, the
 * reset button clears the subjects, and confirm hands the current filter to FilterSubmitLambda.
 * The reporter modes also keep a reporterCache, which the agent-info row and the submit step
 * share.
 */
package application.ui.filter

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import app.AppEvent
import application.io
import application.state
import application.send
import application.ui.discover.discoverScrollToTop
import common.filterNotNull
import common.latestToPair
import common.value
import common.extensions.activity
import common.extensions.finishActivityIfNull
import common.extensions.logAnalytics
import common.extensions.string
import common.rx.BindFunction
import common.support.ListItem
import common.support.RecyclerListView
import database.Searchform
import gson.gson
import java.util.concurrent.TimeUnit
import model.FilterContent
import model.FilterContentWrapper
import model.FilterItem
import model.Frequency
import model.Sort
import rx.subjects.BehaviorSubject
import sk.azet.nehnutelnosti.R

internal object FilterAttach : (View, BindFunction) -> Unit {
    override fun invoke(attachedView: View, bind: BindFunction) {
        // A missing extra goes to finishActivityIfNull along with a serialized NoAnimation
        // wrapper, and only the parsed type is kept for the rest of setup.
        val type = attachedView.activity.intent.getStringExtra(FILTER_CONTENT).finishActivityIfNull(
                attachedView.activity,
                gson.toJson(FilterContentWrapper(FilterContent.NoAnimation))
        ).let { content ->
            gson.fromJson(content, FilterContentWrapper::class.java).type
        }
        // This gets a value only in the AddReporter and UpdateReporter branches. filterAgentInfo
        // and FilterSubmitLambda read it, and the Reporter*Change handlers overwrite it.
        val reporterCache: BehaviorSubject<FilterReporterInfo> = BehaviorSubject.create()
        // Starts holding a null Unit value and is passed to both filterAgentInfo and
        // FilterSubmitLambda, so both see the same subject.
        val validControl = BehaviorSubject.create<Unit>(null as Unit?)
        bind(
                attachedView.state.dbVersion.filterNotNull(),
                FilterStateLambda(attachedView)
        )
        // take(1) copies the state's current sort once; later changes to state.sort do not reach
        // filterSort while this screen is open.
        attachedView.state.sort
                .take(1)
                .subscribe {
                    filterSort.onNext(it)
                }
        // Discovery and NoAnimation seed filterCache from state.filter and do the same setup.
        // AddReporter does the same but labels the button differently. UpdateReporter seeds from
        // the filter carried in its payload instead of state.
        when (type) {
            is FilterContent.Discovery -> {
                attachedView.state.filter.take(1).subscribe {
                    filterCache.onNext(it)
                }
                attachedView.findViewById<TextView>(R.id.filter_confirm_text).setText(
                        attachedView.string(R.string.filter_save, "")
                )
            }
            is FilterContent.NoAnimation -> {
                attachedView.state.filter.take(1).subscribe {
                    filterCache.onNext(it)
                }
                attachedView.findViewById<TextView>(R.id.filter_confirm_text).setText(
                        attachedView.string(R.string.filter_save, "")
                )
            }
            is FilterContent.AddReporter -> {
                attachedView.state.filter.take(1).subscribe {
                    filterCache.onNext(it)
                }
                attachedView.findViewById<TextView>(R.id.filter_confirm_text).setText(
                        attachedView.string(R.string.filter_confirm, "")
                )
                // A new reporter starts with an empty name, email off, push on and ONCE_A_DAY. The
                // email is the one from io.loadReportersEmail(), or "" when that returns null.
                // Argument order matches the UpdateReporter case below.
                reporterCache.onNext(
                        attachedView.io.loadReportersEmail()?.let { email ->
                            FilterReporterInfo("", email, false, true, Frequency.ONCE_A_DAY)
                        } ?: FilterReporterInfo("", "", false, true, Frequency.ONCE_A_DAY)
                )
            }
            is FilterContent.UpdateReporter -> {
                filterCache.onNext(type.filter)
                attachedView.findViewById<TextView>(R.id.filter_confirm_text).setText(
                        attachedView.string(R.string.filter_update, "")
                )
                reporterCache.onNext(
                        FilterReporterInfo(
                                type.name,
                                type.email,
                                type.emailEnabled,
                                type.pushEnabled,
                                type.emailFrequency
                        )
                )
            }
        }
        attachedView.findViewById<Toolbar>(R.id.toolbar).setTitle(
                attachedView.string(R.string.filter_title)
        )
        // Reset empties filterCache and the text-event cache and sets the sort to newest.
        // refreshFilter then forces FilterFormLambda to reload the forms even when the emptied
        // filter compares equal on the three keys.
        attachedView.findViewById<TextView>(R.id.filter_reset).let {
            it.setOnClickListener {
                attachedView.requestFocus()
                filterCache.onNext(emptyMap())
                filterTextEventCache.onNext(emptyMap())
                filterSort.onNext(Sort.newest)
                refreshFilter.onNext(Unit)
                attachedView.activity.logAnalytics("rozsireny-filter", "resetovat", "default")
            }
        }
        // only changes of category, location and param3 count as a new filter here
        val currentFilter = filterCache
                .distinctUntilChanged { a, b ->
                    return@distinctUntilChanged a["category"] == b["category"] && a["location"] == b["location"] && a["param3"] == b["param3"]
                }
        // Starts as an empty list so the recycler binding has a form list before FilterFormLambda
        // delivers one.
        val formList: BehaviorSubject<List<Searchform.ModelWithParentId>> = BehaviorSubject.create(emptyList())
        bind(
                latestToPair(currentFilter, refreshFilter),
                FilterFormLambda(attachedView, formList)
        )
        // Rows are built in this order: the agent-info row for the reporter modes, then the forms,
        // then the sort header for Discovery and NoAnimation.
        bind(
                latestToPair(currentFilter, formList),
                { (filter: Map<String, FilterItem>, list: List<Searchform.ModelWithParentId>) ->
                    val recycler: RecyclerListView = attachedView.findViewById(R.id.filter_recycler)
                    val agentInfo = when (type) {
                        is FilterContent.Discovery -> emptyList<ListItem>()
                        is FilterContent.NoAnimation -> emptyList()
                        is FilterContent.AddReporter -> listOf(filterAgentInfo(reporterCache, validControl))
                        is FilterContent.UpdateReporter -> listOf(filterAgentInfo(reporterCache, validControl))
                    }
                    // Only forms with display == 1 are kept, sorted by order; for example, orders
                    // 3, 1 and 2 render as 1, 2, 3. Location and Category rows get their current
                    // value by looking up item.input in the filter. NumberInput always gets the
                    // "location" entry. MultiSelect and Error produce filterEmpty().
                    val items: List<ListItem> = agentInfo + list.filter { item ->
                        item.display == 1
                    }.sortedBy { item ->
                        item.order
                    }.map { item: Searchform.ModelWithParentId ->
                        when (item.type) {
                            is FilterItem.Select -> filterSpinner(item.label, item.input, item.paramID)
                            is FilterItem.RangeFromTo -> filterNumberFromTo(item.label, item.input, item.bounds)
                            is FilterItem.Location -> filterLocality(item.label, item.input, filter[item.input] as FilterItem.Location?, currentFilter)
                            is FilterItem.Category -> filterCategoryItems(item.label, item.input, filter[item.input] as FilterItem.Category?, currentFilter)
                            is FilterItem.NumberInput -> filterNumber(item.label, item.input, item.bounds, filter["location"] as FilterItem.Location?)
                            is FilterItem.CheckBox -> filterSwitch(item.label, item.input)
                            is FilterItem.TextInput -> filterText(item.label, item.input)
                            is FilterItem.MultiSelect -> filterEmpty()
                            is FilterItem.Error -> filterEmpty()
                        }
                    } + when (type) {
                        is FilterContent.Discovery -> sortHeaderItem()
                        is FilterContent.NoAnimation -> sortHeaderItem()
                        is FilterContent.AddReporter -> emptyList()
                        is FilterContent.UpdateReporter -> emptyList()
                    }
                    // showOnlyChanged receives the full list on each emission.
                    recycler.showOnlyChanged(items)
                }
        )
        // Pairs the latest text-event map with confirm clicks for FilterAnalyticsLambda.
        // confirmClick is emitted first in the confirm handler below.
        bind(
                latestToPair(filterTextEventCache, confirmClick),
                FilterAnalyticsLambda(attachedView)
        )
        // Every distinct filter, debounced 100 ms, triggers a count load with param1 included.
        // param1 is then stripped and deduplicated, so a param1-only change updates the count but
        // never reaches FilterLoadHistogramLambda.
        bind(
                filterCache
                        .distinctUntilChanged()
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .doOnNext {
                            attachedView.send(
                                    AppEvent.LoadFilterCountWithFilter(it)
                            )
                        }
                        .map { cache ->
                            cache.filterNot { entry ->
                                entry.key == "param1"
                            }
                        }
                        .distinctUntilChanged(),
                FilterLoadHistogramLambda(attachedView)
        )
        // Null counts are dropped, so the confirm button only updates when a count is present. How
        // it is labelled depends on type.
        bind(
                attachedView.state.filterCount.filterNotNull(),
                FilterConfirmButtonLambda(attachedView, type)
        )
        // Order on confirm: emit confirmClick, apply the current filterSort value through
        // FilterSortAction, hand filterCache's value to FilterSubmitLambda, then ask the discover
        // list to scroll to top.
        attachedView.findViewById<CardView>(R.id.filter_confirm).setOnClickListener {
            confirmClick.onNext(Unit)
            attachedView.requestFocus()
            filterSort
                    .take(1)
                    .subscribe(FilterSortAction(attachedView))
            filterCache.value(
                    FilterSubmitLambda(type, attachedView, reporterCache, validControl)
            )
            discoverScrollToTop.onNext(Unit)
        }
    }
}
