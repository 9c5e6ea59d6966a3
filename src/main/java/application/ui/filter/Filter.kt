/*
 * Builds the list items and Rx wiring for a search filter screen, where each item reads and writes
 * one entry in a shared filter map. Module-level BehaviorSubjects hold the filter map keyed by
 * input name, the sort, a refresh signal and analytics events. Each item factory fills its views
 * once from the map's current value through take(1), then writes user edits back through
 * updateMapItem, which publishes a whole new map. Range and number items derive their slider and
 * text limits from Gson-parsed bounds JSON, narrowed to the params whose idVal matches the current
 * param3 selection. startFilterActivity opens the screen with the content serialized into the
 * intent, and logFilterValueEvents reports chosen values to analytics.
 */
package application.ui.filter

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import app.AppEvent

import application.common.AnalyticsEvent
import application.io
import application.send
import application.state

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.google.android.flexbox.FlexboxLayout

import common.and
import common.combineTwoLatest
import common.extensions.InputFilterMinMax
import common.extensions.SpinAdapter
import common.extensions.activity
import common.extensions.beInvisible
import common.extensions.beVisible
import common.extensions.beVisibleIf
import common.extensions.children
import common.extensions.color
import common.extensions.content
import common.extensions.emptyToNull
import common.extensions.inflateAndAddView
import common.extensions.logAnalytics
import common.extensions.px
import common.extensions.putMapEntry
import common.extensions.setGDPRDisclaimerText
import common.extensions.showKeyboard
import common.extensions.string
import common.extensions.toIntWithRemoveStringsProtected
import common.filterNotNull
import common.observableEmitter
import common.onItemSelected
import common.rx.BindFunction
import common.rx.changedEvent
import common.rx.checkedEvent
import common.rx.textChangedEvent
import common.rx.whenAttached
import common.support.ListItem
import common.support.showAs

import database.Categories
import database.ParameterValues
import database.Searchform

import functional.State
import functional.valueOrNull

import gson.gson

import io.apptik.widget.MultiSlider

import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import login.LoginType

import model.FilterContentWrapper
import model.FilterItem
import model.Frequency
import model.Sort

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

import sk.azet.nehnutelnosti.R

/**
 * Current filter values keyed by input name, starting empty. The writers in this file replace the
 * whole map through updateMapItem, so each emission is a complete snapshot.
 */
val filterCache = BehaviorSubject.create<Map<String, FilterItem>>(emptyMap())
/**
 * Current sort, starting at Sort.newest; a new subscriber receives the current sort at once.
 */
val filterSort = BehaviorSubject.create<Sort>(Sort.newest)
/**
 * Seeded with Unit, so each subscriber gets one emission as soon as it subscribes.
 */
val refreshFilter = BehaviorSubject.create<Unit>(Unit)
/**
 * Unlike the BehaviorSubjects above, it replays nothing: a subscriber sees only clicks emitted
 * after it subscribed.
 */
val confirmClick = PublishSubject.create<Unit>()
/**
 * Analytics events keyed by label; the category and locality items put an event here or remove it
 * by passing null.
 */
val filterTextEventCache = BehaviorSubject.create<Map<String, AnalyticsEvent>>(emptyMap())

val FILTER_LOCATION_ID = 10002

/**
 * Intent extra key under which startFilterActivity stores the JSON of the filter content.
 */
val FILTER_CONTENT = "sk.azet.nehnutelnosti.content"

/**
 * These are extension lambdas with a View receiver, so a binder can be called as view.sort(value)
 * and returns the view.
 */
val sort: View.(Sort) -> View = SortSpinnerItemBinder
val parameters: View.(ParameterValues.Model) -> View = ParametersSpinnerItemBinder
val empty: View.(String) -> View = EmptySetTextLambda

/**
 * Serializes the content to JSON with Gson, puts it under FILTER_CONTENT and starts
 * FilterActivity, then sends LoadActualVersionOfDB. startActivity only queues the launch, so the
 * event is sent before the new screen runs.
 */
fun Context.startFilterActivity(content: FilterContentWrapper) {
    val map = mapOf(
            FILTER_CONTENT to gson.toJson(content)
    )
    val intent = Intent(this, FilterActivity::class.java)
    // The map has a single entry, so this adds exactly one extra.
    map.entries.forEach { intent.putMapEntry(it) }
    startActivity(intent)
    send(AppEvent.LoadActualVersionOfDB)
}

/**
 * Registers FilterAttach to run through whenAttached for this view.
 */
fun View.filter() {
    whenAttached(FilterAttach)
}

/**
 * Only five keys are handled; any other key, or a value of an unexpected FilterItem type, is
 * skipped. A null value logs nothing, so an open range logs only the bound that is set.
 */
fun View.logFilterValueEvents(filter: Map<String, FilterItem>) {
    filter.forEach { (key, value) ->
        when (key) {
            "param1" -> if (value is FilterItem.RangeFromTo) {
                // From and to are logged as separate events, so a range with only valueTo produces
                // a single event.
                value.valueFrom?.let { activity.logAnalytics("rozsireny-filter", "cena-od", it.toString()) }
                value.valueTo?.let { activity.logAnalytics("rozsireny-filter", "cena-do", it.toString()) }
            }
            "keyword" -> if (value is FilterItem.TextInput) {
                value.value?.let { activity.logAnalytics("rozsireny-filter", "fulltext", it) }
            }
            "param11" -> if (value is FilterItem.RangeFromTo) {
                value.valueFrom?.let { activity.logAnalytics("rozsireny-filter", "vymera-od", it.toString()) }
                value.valueTo?.let { activity.logAnalytics("rozsireny-filter", "vymera-do", it.toString()) }
            }
            "foto" -> if (value is FilterItem.CheckBox) {
                // Any non-null checkbox value logs the same fixed label "default"; the value
                // itself is never sent.
                value.value?.let { activity.logAnalytics("rozsireny-filter", "len-s-fotkou", "default") }
            }
            "distance" -> if (value is FilterItem.NumberInput) {
                value.value?.let { activity.logAnalytics("rozsireny-filter", "okolie-do-km", it.toString()) }
            }
        }
    }
}

// Separates thousands with a space, e.g. 1234567 -> "1 234 567".
fun Int.thousandStyle(): String = toString().reversed()
        .mapIndexed { index, c -> if ((index + 1) % 3 == 0) " $c" else c }
        .reversed()
        .joinToString("")
        .trim()

/**
 * Same grouping for a string of digits. Trace for "123456": reversed "654321", indices 2 and 5 get
 * a leading space, reversing back gives " 123 456", and trim drops the leading space that appears
 * whenever the length is a multiple of three.
 */
fun String.thousandStyle(): String = reversed()
        .mapIndexed { index, c -> if ((index + 1) % 3 == 0) " $c" else c }
        .reversed()
        .joinToString("")
        .trim()

/**
 * A single list item with the empty layout, whose view is handled by FilterEmptyViewAction.
 */
fun filterEmpty(): ListItem {
    return showAs(R.layout.filter_empty_item, FilterEmptyViewAction)
}

/**
 * Wrapped in a one-element list so it can be concatenated with other item lists.
 */
fun sortHeaderItem(): List<ListItem> = listOf(
        showAs(R.layout.header_sort_item,
                bind = SortHeaderBinder,
                binder = SortSpinnerBinder)
)

/**
 * The reporter settings item. bind wires each field's change stream to a handler that writes into
 * cache; the same validControl stream triggers e-mail validation. binder prefills the fields from
 * cache's current value, or with no saved data, from the logged-in session. skip(1) on the
 * frequency spinner drops its first emitted selection, so only later changes reach
 * FilterAgentInfoFrequencyHandler.
 */
fun filterAgentInfo(
        cache: BehaviorSubject<FilterReporterInfo>,
        validControl: BehaviorSubject<Unit>): ListItem = showAs(
        R.layout.filter_reporter_info,
        bind = { bind ->
            bind(findViewById<AppCompatEditText>(R.id.filter_reporter_email_edittext).textChangedEvent(), ReporterEmailChange(cache, this))
            bind(findViewById<AppCompatEditText>(R.id.filter_reporter_name_edittext).textChangedEvent(), ReporterNameChange(cache, this))
            bind(findViewById<Switch>(R.id.filter_reporter_switch_email).checkedEvent(), ReporterEmailEnabledChange(cache, this))
            bind(findViewById<Switch>(R.id.filter_reporter_switch_push).checkedEvent(), FilterAgentInfoSwitchHandler(this, cache))
            // On a validation request the invalid fields show their errors.
            bind(validControl.filterNotNull(), FilterAgentInfoEmailValidator(this))
            bind(observableEmitter<Frequency> { FilterAgentInfoSpinnerSubscriber(findViewById(R.id.reporter_frequency_spinner))(it) }.skip(1),
                    FilterAgentInfoFrequencyHandler(cache, this))
        },
        binder = {
            findViewById<TextView>(R.id.filter_textview_gdpr_disclaimer).setGDPRDisclaimerText()

            val spinner = findViewById<Spinner>(R.id.reporter_frequency_spinner)
            spinner.adapter = SpinAdapter(spinner.context,
                    Frequency.values().toList(), FilterAgentInfoFrequencyMapper)
            cache.take(1).subscribe { reporterData ->
                if (reporterData != null) {
                    // Name and e-mail are only overwritten when the saved value is non-null, so a
                    // missing one keeps whatever the field holds.
                    reporterData.name?.let {
                        findViewById<AppCompatEditText>(R.id.filter_reporter_name_edittext).content = it
                    }
                    reporterData.email?.let {
                        findViewById<AppCompatEditText>(R.id.filter_reporter_email_edittext).content = it
                    }
                    // Moves the cursor to the end of the prefilled name.
                    findViewById<AppCompatEditText>(R.id.filter_reporter_name_edittext)
                            .setSelection(findViewById<AppCompatEditText>(R.id.filter_reporter_name_edittext).content.length)
                    // The e-mail field, its switch and the frequency container all follow
                    // emailEnabled, so frequency is only offered while e-mail reporting is on.
                    findViewById<AppCompatEditText>(R.id.filter_reporter_email_edittext).isEnabled = reporterData.emailEnabled
                    findViewById<Switch>(R.id.filter_reporter_switch_email).isChecked = reporterData.emailEnabled
                    findViewById<Switch>(R.id.filter_reporter_switch_push).isChecked = reporterData.pushEnabled
                    findViewById<FrameLayout>(R.id.frequency_select_container).beVisibleIf(reporterData.emailEnabled)
                    // The spinner adapter is built from Frequency.values() in the same order, so
                    // the enum index is the spinner position.
                    findViewById<Spinner>(R.id.reporter_frequency_spinner)
                            .setSelection(Frequency.values().indexOf(reporterData.emailFrequency))
                } else {
                    // Prefill the e-mail from the logged-in account
                    this.state.session.take(1).subscribe { session ->
                        session?.valueOrNull?.let { type ->
                            findViewById<AppCompatEditText>(R.id.filter_reporter_email_edittext).content = when (type) {
                                is LoginType.Azet -> type.session.email + "@azet.sk"
                                is LoginType.Facebook -> type.user.mail ?: ""
                                is LoginType.Unauthorized -> ""
                            }
                        }
                    }
                }
            }
        }
)

/**
 * Reads the current view state back into a FilterReporterInfo. The spinner's selectedItem must be
 * a Frequency; anything else, including null when nothing is selected, throws RuntimeException.
 */
internal fun View.currentReporterInfo(): FilterReporterInfo {
    return FilterReporterInfo(
            findViewById<AppCompatEditText>(R.id.filter_reporter_name_edittext).content,
            findViewById<AppCompatEditText>(R.id.filter_reporter_email_edittext).content,
            findViewById<Switch>(R.id.filter_reporter_switch_email).isChecked,
            findViewById<Switch>(R.id.filter_reporter_switch_push).isChecked,
            findViewById<Spinner>(R.id.reporter_frequency_spinner).selectedItem.let {
                // Fails with an exception rather than substituting a default frequency.
                when (it) {
                    is Frequency -> it
                    else -> throw RuntimeException("not acceptable type")
                }
            }
    )
}

/**
 * Range item with a two-thumb MultiSlider and from/to text fields. bind reads the filter map once,
 * derives the slider limits min, max and step and the wider typing limits extendedMin and
 * extendedMax, then places the thumbs and text. Bindings that need a pixel scale wait until the
 * view has a width. For param1 it also draws a 20-bucket histogram behind the slider. The slider,
 * text listeners and drag handlers share changedFromText to tell text-driven thumb moves from
 * touch drags.
 */
fun filterNumberFromTo(title: String, input: String, bounds: String?): ListItem = showAs(R.layout.filter_number_from_to,
        bind = { bind ->

            var initial = true
            // Shared with the slider and text-field listeners: set while the text fields, not a
            // touch drag, moved the thumbs.
            val changedFromText = Ref.BooleanRef().apply { element = true }

            val seekbarNumber = observableEmitter<Pair<Int, Int>> { FilterNumberFromToSeekbarNumber(this)(it) }.share()

            val seekbarDragEnd = observableEmitter<Pair<Int, Int>> { FilterNumberFromToDragEnd(this, changedFromText)(it) }.share()

            val searchBounds: Searchform.Bounds? =
                    gson.fromJson(bounds, Searchform.Bounds::class.java)

            fun maxProductValue(filterMap: Map<String, FilterItem>): Int {
                // Takes the largest max among correlated params whose idVal equals the param3
                // selection. Example: matching maxes 500 and 800 give 800. emptyToNull turns no
                // match into null, which falls back to searchBounds.max and then 10000. param3
                // must be absent or a Select; any other type makes the cast throw.
                return searchBounds?.correlation?.params
                        ?.filter { param ->
                            (filterMap["param3"] as FilterItem.Select?)?.let {
                                param.idVal == it.value
                            } ?: false
                        }
                        ?.filter { param -> param.max != null }
                        ?.emptyToNull()
                        ?.maxBy { param -> param.max!! }
                        ?.let { param -> param.max }
                        ?: searchBounds?.max
                        ?: 10000
            }

            fun minProductValue(filterMap: Map<String, FilterItem>): Int {
                // Smallest min among matching params, then searchBounds.min, then 0.
                return searchBounds?.correlation?.params
                        ?.filter { param ->
                            (filterMap["param3"] as FilterItem.Select?)?.let {
                                param.idVal == it.value
                            } ?: false
                        }
                        ?.filter { param -> param.min != null }
                        ?.emptyToNull()
                        ?.minBy { param -> param.min!! }
                        ?.let { param -> param.min }
                        ?: searchBounds?.min
                        ?: 0
            }

            fun stepProductValue(filterMap: Map<String, FilterItem>): Int {
                // Smallest step among matching params, then searchBounds.step, then 10.
                return searchBounds?.correlation?.params
                        ?.filter { param ->
                            (filterMap["param3"] as FilterItem.Select?)?.let {
                                param.idVal == it.value
                            } ?: false
                        }
                        ?.filter { param -> param.step != null }
                        ?.emptyToNull()
                        ?.minBy { param -> param.step!! }
                        ?.let { param -> param.step }
                        ?: searchBounds?.step
                        ?: 10
            }

            fun maxProductExtendedValue(filterMap: Map<String, FilterItem>): Float {
                // Largest extendedMax among matching params, then searchBounds.extendedMax. With
                // neither, it falls back to the slider max, so the typing range is never narrower
                // than the slider.
                return searchBounds?.correlation?.params
                        ?.filter { param ->
                            (filterMap["param3"] as FilterItem.Select?)?.let {
                                param.idVal == it.value
                            } ?: false
                        }
                        ?.filter { param -> param.extendedMax != null }
                        ?.emptyToNull()
                        ?.maxBy { param -> param.extendedMax!! }
                        ?.let { param -> param.extendedMax?.toFloat() }
                        ?: searchBounds?.extendedMax?.toFloat()
                        ?: maxProductValue(filterMap).toFloat()
            }

            fun minProductExtendedValue(filterMap: Map<String, FilterItem>): Float {
                // Mirror of the extended max: smallest extendedMin, then searchBounds.extendedMin,
                // then the slider min.
                return searchBounds?.correlation?.params
                        ?.filter { param ->
                            (filterMap["param3"] as FilterItem.Select?)?.let {
                                param.idVal == it.value
                            } ?: false
                        }
                        ?.filter { param -> param.extendedMin != null }
                        ?.emptyToNull()
                        ?.minBy { param -> param.extendedMin!! }
                        ?.let { param -> param.extendedMin?.toFloat() }
                        ?: searchBounds?.extendedMin?.toFloat()
                        ?: minProductValue(filterMap).toFloat()
            }

            filterCache.take(1).subscribe { filterMap ->
                val max = maxProductValue(filterMap).toFloat()
                val min = minProductValue(filterMap).toFloat()
                val step = stepProductValue(filterMap).toFloat()
                // Slider thumbs are limited to min..max, while typed values may reach the wider
                // extendedMin..extendedMax.
                val extendedMax = maxProductExtendedValue(filterMap)
                val extendedMin = minProductExtendedValue(filterMap)

                val rangebar = findViewById<MultiSlider>(R.id.filter_number_from_to_rangebar)
                val fromNumber = findViewById<AppCompatEditText>(R.id.filter_number_from_number)
                val toNumber = findViewById<AppCompatEditText>(R.id.filter_number_to_number)

                // Both text fields accept only integers within the extended range.
                toNumber.filters = arrayOf(InputFilterMinMax(extendedMin.toInt(), extendedMax.toInt()))
                fromNumber.filters = arrayOf(InputFilterMinMax(extendedMin.toInt(), extendedMax.toInt()))

                // The stored value must be a RangeFromTo or absent; absent takes the run branch
                // below.
                val rangeFromTo = filterMap[input] as FilterItem.RangeFromTo?
                var initValues: Pair<Int, Int>? = null

                // Min is dropped to 0 before max is set and raised to min only afterwards, so the
                // bounds are widened before they are narrowed.
                rangeFromTo?.let { fromTo ->
                    rangebar.setMin(0)
                    rangebar.setMax(max.toInt())
                    rangebar.setMin(min.toInt())
                    // The upper thumb is clamped to min+1..max and the lower to min..max-1, so the
                    // thumbs never coincide. Example with min 0 and max 10000: valueTo 50 stays
                    // 50, valueFrom 20000 becomes 9999. A null bound puts its thumb at the slider
                    // end.
                    val toValue = fromTo.valueTo?.let { it.toFloat().coerceIn(min + 1..max).toInt() } ?: max.toInt()
                    val fromValue = fromTo.valueFrom?.let { it.toFloat().coerceIn(min..max - 1).toInt() } ?: min.toInt()
                    rangebar.getThumb(1).value = toValue
                    rangebar.getThumb(0).value = fromValue
                    rangebar.setStep(step.toInt())
                    // The text shows the stored value clamped to the extended range, not the
                    // slider range. Example: valueTo 15000 with max 10000 and extendedMax 20000
                    // leaves the thumb at 10000 while the field reads "15 000".
                    toNumber.content = fromTo.valueTo?.toFloat()?.coerceIn(extendedMin..extendedMax)?.toInt()?.thousandStyle() ?: ""
                    fromNumber.content = fromTo.valueFrom?.toFloat()?.coerceIn(extendedMin..extendedMax)?.toInt()?.thousandStyle() ?: ""
                    // Kept for the first cutter layout in onSized.
                    initValues = fromValue to toValue
                } ?: run {
                    // No stored range: the thumbs sit at the slider ends and both fields stay
                    // empty, which means no bound is set.
                    rangebar.setMin(0)
                    rangebar.setMax(max.toInt())
                    rangebar.setMin(min.toInt())
                    rangebar.getThumb(1).value = max.toInt()
                    rangebar.getThumb(0).value = min.toInt()
                    rangebar.setStep(step.toInt())
                    rangebar.repositionThumbs()
                    toNumber.content = ""
                    fromNumber.content = ""
                    initValues = min.toInt() to max.toInt()
                }

                // The value span that pixelPerUnit divides the track width by.
                val range = max - min

                // Shrinks the highlight overlays to the selected part of the slider
                fun setCutters(values: Pair<Int, Int>, pixelPerUnit: Float) {
                    // cutter gets a left margin of (from − min) × pixelPerUnit and a right margin
                    // of (max − to) × pixelPerUnit, since range + min = max. Example with min 0,
                    // pixelPerUnit 0.5 and values 200..600: margins are 100 and 200. cutter2 gets
                    // the same margins negated, −100 and −200.
                    findViewById<FrameLayout>(R.id.cutter2).layoutParams =
                            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                setMargins(((values.first - min) * -pixelPerUnit).toInt(), 0,
                                        ((range - values.second + min) * -pixelPerUnit).toInt(), 0)
                            }
                    findViewById<FrameLayout>(R.id.cutter).layoutParams =
                            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                setMargins(((values.first - min) * pixelPerUnit).toInt(), 0,
                                        ((range - values.second + min) * pixelPerUnit).toInt(), 0)
                            }
                }

                // pixelPerUnit is the track width, the view width less px(64), divided by the
                // value range. Example: width 1064, px(64) of 64 and range 10000 give 0.1 pixels
                // per unit.
                fun onSized() {
                    val pixelPerUnit = (width - px(64)) / range
                    // Cutters come from the initial values only on the first call; after that the
                    // slider binding below updates them.
                    if (initial) {
                        initValues?.let { setCutters(it, pixelPerUnit) }
                        initial = false
                    }

                    // These bindings live inside onSized because they need pixelPerUnit. Nothing
                    // is bound until the view has a size.
                    // Text is rewritten from the slider only while changedFromText is false, that
                    // is after a touch drag started and before a text edit was committed.
                    bind(seekbarNumber, FilterNumberSliderCutterUpdater(this, changedFromText, min, max, pixelPerUnit, range))

                    // Drag ends pass through distinctUntilChanged, so a repeated end position is
                    // ignored. They are combined with the stored range, or the slider bounds when
                    // a side is unset. skip(1) drops the first combined emission before
                    // FilterNumberRangeUpdate writes to the filter.
                    bind(seekbarDragEnd.distinctUntilChanged()
                            .map(IntPairToFloatPair)
                            .combineTwoLatest((rangeFromTo?.valueFrom?.toFloat() ?: min) to (rangeFromTo?.valueTo?.toFloat() ?: max))
                            .skip(1), FilterNumberRangeUpdate(input, min, this, max))

                    // The focus listeners get both the extended and the slider bounds and the
                    // shared changedFromText flag, so a committed text edit can move the thumbs
                    // and update the filter.
                    fromNumber.onFocusChangeListener = FilterNumberFromFocusListener(this, extendedMin, extendedMax, changedFromText, min, max, input)

                    toNumber.setOnEditorActionListener(FilterNumberToEditorActionListener(this))

                    toNumber.onFocusChangeListener = FilterNumberToFocusListener(this, extendedMin, extendedMax, changedFromText, min, max, input)
                }

                // Already laid out: set up at once. Otherwise a one-shot pre-draw listener waits
                // for the first pass, since pixelPerUnit needs a real width.
                if (width != 0 && height != 0) {
                    onSized()
                } else {
                    viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // The listener removes itself after its first pre-draw, so onSized
                            // runs at most once through this path.
                            if (width != 0 || height != 0) {
                                onSized()
                            }
                            // Removing a listener from a ViewTreeObserver that is no longer alive
                            // throws IllegalStateException, hence the check.
                            if (viewTreeObserver.isAlive)
                                viewTreeObserver.removeOnPreDrawListener(this)
                            // Returning true lets the pending draw go ahead.
                            return true
                        }
                    })
                }

                // Only param1 gets the histogram. Both charts start invisible and
                // createHistogramChart shows them once there is data.
                if (input == "param1") {
                    findViewById<LineChart>(R.id.price_chart_background).beInvisible()
                    findViewById<LineChart>(R.id.price_chart).beInvisible()
                    // The slider range 0..max is split into this many equal intervals.
                    val countOfIntervals = 20
                    // Only State.Value is handled; other states leave the charts unchanged.
                    bind(this.state.histogram) { histogramState ->
                        if (histogramState is State.Value) {
                            // Uses the buckets of the first histogram of the first data entry, or
                            // none.
                            val data = histogramState.value.data.firstOrNull()
                                    ?.histogram?.firstOrNull()
                                    ?.buckets
                                    ?: emptyList()
                            // Splits 0..max into equal price intervals
                            val intervals = (1..countOfIntervals).map { index ->
                                val part = max / countOfIntervals
                                (index - 1) * part to part * index - 1
                            }
                            // Bucket counting runs on the computation scheduler, and the result
                            // comes back on the main thread because it touches views.
                            Observable.fromCallable {
                                // Every index 0..19 starts at 0, so counts[index]!! always finds a
                                // value. Interval i covers (i−1)·part to i·part − 1; with max
                                // 10000, part is 500, giving [0, 499], [500, 999] … [9500, 9999].
                                // Buckets whose start lies in no interval, such as at or above
                                // max, are not counted.
                                var counts = (0 until countOfIntervals).map { it to 0 }.toMap()
                                data.forEach { (from, count) ->
                                    intervals.indexOfFirst { from.toFloat() in it.first..it.second }
                                            .takeIf { it != -1 }
                                            ?.let { index -> counts = counts + (index to counts[index]!! + count) }
                                }
                                // toMap and map addition keep insertion order, so entries come out
                                // with x = interval index 0..19 and y = summed count.
                                counts.map { (index, count) -> Entry(index.toFloat(), count.toFloat()) }
                            }
                                    .subscribeOn(Schedulers.computation())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .take(1)
                                    .subscribe { entries ->
                                        findViewById<LineChart>(R.id.price_chart_background).setViewPortOffsets(0f, 0f, 0f, 0f)
                                        // Zero offsets make both charts fill their views edge to
                                        // edge, so the two layers line up.
                                        findViewById<LineChart>(R.id.price_chart).setViewPortOffsets(0f, 0f, 0f, 0f)
                                        // Both layers use the same entries; the background flag
                                        // only picks the colour.
                                        createHistogramChart(findViewById(R.id.price_chart_background), true, entries)
                                        createHistogramChart(findViewById(R.id.price_chart), false, entries)
                                    }
                        }
                    }
                }
            }
        },
        binder = {
            findViewById<TextView>(R.id.filter_number_from_to_title).text = title
            val chart = findViewById<LineChart>(R.id.price_chart)
            chart.beVisibleIf(input == "param1")
            val chartBg = findViewById<LineChart>(R.id.price_chart_background)
            chartBg.beVisibleIf(input == "param1")
        }
)

/**
 * Non-empty values: clears the chart and draws a filled, smoothed line with no points, labels,
 * axes, legend or touch, then shows the chart. Empty values only clear it, leaving visibility as
 * it was, so the histogram stays hidden when there are no buckets.
 */
fun View.createHistogramChart(chart: LineChart, background: Boolean, values: List<Entry>) {
    if (values.isNotEmpty()) {
        chart.clear()
        with(LineDataSet(values, "Histogram")) {
            setDrawFilled(true)
            setDrawValues(false)
            setDrawHighlightIndicators(false)
            setDrawCircleHole(false)
            setDrawCircles(false)
            // Background layers use filter_histogram and foreground layers use new_color_red, for
            // both fill and line.
            fillColor = this@createHistogramChart.context.color(if (background) R.color.filter_histogram else R.color.new_color_red)
            colors = listOf(this@createHistogramChart.context.color(if (background) R.color.filter_histogram else R.color.new_color_red))
            val data = LineData(this)
            data.isHighlightEnabled = false

            // LineData here holds only the set built above, so the cast always succeeds.
            data.dataSets.forEach {
                (it as LineDataSet).mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            }

            chart.data = data
            chart.setTouchEnabled(false)
            chart.description.isEnabled = false
            chart.legend.isEnabled = false
            chart.xAxis.granularity = (100f)
            chart.setDrawGridBackground(false)
            chart.setDrawBorders(false)
            chart.getAxis(YAxis.AxisDependency.LEFT).isEnabled = false
            chart.getAxis(YAxis.AxisDependency.RIGHT).isEnabled = false
            chart.xAxis.isEnabled = false

            chart.axisLeft.mAxisMinimum = 0f

            // Redraws with the new data before the chart is made visible.
            chart.invalidate()
            chart.beVisible()
        }
    } else {
        chart.clear()
    }
}

/**
 * Free-text item. The stored TextInput prefills the field with the cursor at the end, then edits
 * are debounced by 500 ms, trimmed and passed to FilterTextSelectionHandler. filterCache always
 * holds a value and emits it synchronously, so the prefill happens before the text stream is
 * bound. The "keyword" input also gets a placeholder hint.
 */
fun filterText(title: String, input: String): ListItem = showAs(R.layout.filter_text_input,
        bind = { bind ->
            filterCache.take(1).first().subscribe { filterMap ->
                val value = (filterMap[input] as FilterItem.TextInput?)?.value ?: ""
                // A missing entry shows an empty field.
                findViewById<AppCompatEditText>(R.id.filter_input_text).content = value
                findViewById<AppCompatEditText>(R.id.filter_input_text).setSelection(value.length)
            }
            bind(findViewById<AppCompatEditText>(R.id.filter_input_text).textChangedEvent()
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .map { it.trim() }, FilterTextSelectionHandler(input))
        },
        binder = {
            findViewById<TextView>(R.id.filter_text_title).text = title
            findViewById<AppCompatEditText>(R.id.filter_input_text).hint = if (input == "keyword") string(R.string.filter_text_placeholder) else ""
        })

/**
 * Switch item. It is checked only when the stored value is 1; a missing entry leaves the switch as
 * inflated. The prefill runs synchronously before the checked stream is bound, and toggles are
 * debounced by 500 ms before FilterSwitchSelectionHandler.
 */
fun filterSwitch(title: String, input: String): ListItem = showAs(R.layout.filter_checkbox,
        bind = { bind ->
            filterCache.take(1).subscribe { filterMap ->
                (filterMap[input] as FilterItem.CheckBox?)?.value?.let { value ->
                    findViewById<Switch>(R.id.category_switch_switch).isChecked = value == 1
                }
            }
            bind(findViewById<Switch>(R.id.category_switch_switch).checkedEvent()
                    .debounce(500, TimeUnit.MILLISECONDS), FilterSwitchSelectionHandler(input))
        },
        binder = {
            findViewById<Switch>(R.id.category_switch_switch).text = title
        })

/**
 * Single-number item with a SeekBar and a text field kept in sync. Limits come from bounds
 * narrowed by the param3 selection. For "distance", nothing is bound unless exactly one location
 * is selected, and binder removes the distance entry otherwise. The text shows grouped digits
 * while unfocused and plain digits while focused.
 */
fun filterNumber(title: String, input: String, bounds: String?, location: FilterItem.Location?): ListItem = showAs(R.layout.filter_number_input, location,
        bind = { bind ->
            if (input == "distance") {
                // Returning from the bind lambda leaves the distance item with no bindings and no
                // prefill.
                if (!(location?.valID != null && location.valID?.size == 1)) return@showAs
            }

            val searchBounds: Searchform.Bounds? = gson.fromJson(bounds, Searchform.Bounds::class.java)

            filterCache.take(1).subscribe { filterMap ->
                // Parameters correlated with the currently selected "param3" value
                val params = searchBounds?.correlation?.params
                        ?.filter { param ->
                            (filterMap["param3"] as FilterItem.Select?)?.let {
                                param.idVal == it.value
                            } ?: false
                        }

                // Smallest min of the matching params, then searchBounds.min, then 0.
                val min = params?.filter { it.min != null }?.emptyToNull()
                        ?.minBy { it.min!! }?.min
                        ?: searchBounds?.min
                        ?: 0
                // Largest max of the matching params, then searchBounds.max, then 100.
                val max = params?.filter { it.max != null }?.emptyToNull()
                        ?.maxBy { it.max!! }?.max
                        ?: searchBounds?.max
                        ?: 100
                // With no extended limits the typing range equals min..max.
                val extendedMin = params?.filter { it.extendedMin != null }?.emptyToNull()
                        ?.minBy { it.extendedMin!! }?.extendedMin
                        ?: searchBounds?.extendedMin
                        ?: min
                val extendedMax = params?.filter { it.extendedMax != null }?.emptyToNull()
                        ?.maxBy { it.extendedMax!! }?.extendedMax
                        ?: searchBounds?.extendedMax
                        ?: max
                // Uses the largest step of the matching params, then searchBounds.step, then 1.
                val step = params?.filter { it.step != null }?.emptyToNull()
                        ?.maxBy { it.step!! }?.step
                        ?: searchBounds?.step
                        ?: 1

                // The SeekBar counts steps, not values. Example: max 50 and step 5 give 10
                // positions; integer division drops any remainder.
                findViewById<SeekBar>(R.id.filter_input_number_seekbar).max = max / step
                findViewById<EditText>(R.id.filter_input_number_number).filters = arrayOf(InputFilterMinMax(extendedMin, extendedMax))

                // Writes progress × step back as grouped text. Example: progress 3 at step 5 shows
                // "15".
                bind(findViewById<SeekBar>(R.id.filter_input_number_seekbar).changedEvent()
                        .filter { it.second }
                        .distinctUntilChanged()) { (progress, _) ->
                    findViewById<EditText>(R.id.filter_input_number_number).content = (progress * step).thousandStyle()
                }

                // Typed text moves the bar: the parsed value is clamped to the extended range and
                // divided by step; unparsable text puts the bar at min / step.
                bind(findViewById<EditText>(R.id.filter_input_number_number).textChangedEvent()
                        .distinctUntilChanged()) { text ->
                    findViewById<SeekBar>(R.id.filter_input_number_seekbar).progress =
                            (text.toIntWithRemoveStringsProtected()?.coerceIn(extendedMin..extendedMax) ?: min) / step
                }

                // After 200 ms of no typing, a value above min is stored as a NumberInput. A value
                // equal to or below min, or unparsable text, removes the key. Example with min 0:
                // typing "0" clears the filter entry.
                bind(findViewById<EditText>(R.id.filter_input_number_number).textChangedEvent()
                        .distinctUntilChanged()
                        .debounce(200, TimeUnit.MILLISECONDS)) { text ->
                    updateMapItem(filterCache, input to text.toIntWithRemoveStringsProtected()
                            ?.takeIf { it > min }
                            ?.let { FilterItem.NumberInput(input, it) })
                }

                // The bar position is clamped to min..max, while the text shows the stored value
                // unclamped.
                val value = (filterMap[input] as FilterItem.NumberInput?)?.value ?: min
                findViewById<SeekBar>(R.id.filter_input_number_seekbar).progress = value.coerceIn(min..max) / step
                findViewById<EditText>(R.id.filter_input_number_number).content = value.thousandStyle()
            }

            findViewById<EditText>(R.id.filter_input_number_number).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // On focus the grouping spaces are stripped to plain digits for editing, with
                    // the cursor at the end; unparsable text becomes empty.
                    findViewById<EditText>(R.id.filter_input_number_number).showKeyboard(true)
                    findViewById<EditText>(R.id.filter_input_number_number).content =
                            findViewById<EditText>(R.id.filter_input_number_number).content.toIntWithRemoveStringsProtected()?.toString() ?: ""
                    findViewById<EditText>(R.id.filter_input_number_number)
                            .setSelection(findViewById<EditText>(R.id.filter_input_number_number).content.length)
                } else {
                    // On blur the number is regrouped, e.g. "25000" becomes "25 000".
                    findViewById<EditText>(R.id.filter_input_number_number).content =
                            findViewById<EditText>(R.id.filter_input_number_number).content.toIntWithRemoveStringsProtected()
                                    ?.thousandStyle() ?: ""
                }
            }
        },
        binder = {
            if (input == "distance") {
                // Outside the single-location case, any stored distance is dropped from the
                // filter.
                if (location?.valID == null || (location.valID?.size != null && location.valID?.size != 1))
                    updateMapItem(filterCache, input to null)
            }

            findViewById<FrameLayout>(R.id.filter_number_picker_layout).beVisibleIf(input == "distance" && !(location?.valID != null && location.valID?.size == 1))

            findViewById<TextView>(R.id.filter_input_number_title).text = title
        })

/**
 * Select item. It loads the values for paramID from the database once, builds an adapter with a
 * leading "all" entry, and preselects the stored value. skip(1) drops the spinner's first emitted
 * selection, so only later picks reach FilterSpinnerSelectionHandler.
 */
fun filterSpinner(title: String, input: String, paramID: Int): ListItem = showAs(R.layout.filter_select,
        bind = { bind ->
            ParameterValues.selectWithParameterID(this.io.db, paramID).take(1).subscribe { values ->
                val spinner = findViewById<Spinner>(R.id.filter_select_spinner)
                // The Empty entry comes first, so each database value sits one position later than
                // its index in values.
                val items = SpinnerItem.Empty(string(R.string.filter_all)).and(values.map { SpinnerItem.Item(it) })
                spinner.adapter = SpinAdapter(spinner.context, items, FilterSpinnerViewFactory)
                // This runs inside the database callback, so the adapter is in place before the
                // selection is set. A stored value not in the list gives indexOfFirst −1 + 1 = 0,
                // the "all" entry.
                filterCache.take(1).first().subscribe { filterMap ->
                    (filterMap[input] as FilterItem.Select?)?.value?.let { value ->
                        // +1 skips the leading "all" item
                        findViewById<Spinner>(R.id.filter_select_spinner)
                                .setSelection(values.indexOfFirst { it.valID == value } + 1)
                    }
                }
            }

            bind(observableEmitter<SpinnerItem> { FilterSpinnerSelectionObservable(findViewById(R.id.filter_select_spinner))(it) }.skip(1),
                    FilterSpinnerSelectionHandler(input))
        },
        binder = {
            findViewById<TextView>(R.id.filter_select_title).text = title
        })

/**
 * Category item, built entirely in binder. Tapping the container opens the picker. Selected
 * categories are loaded by ID and shown as chips in the flexbox, and their joined names are stored
 * as an analytics event. Tapping a chip is handled by FilterCategoryItemClickListener with the
 * shared filter stream.
 */
fun filterCategoryItems(title: String, input: String, category: FilterItem.Category?, filter: Observable<Map<String, FilterItem>>): ListItem {
    return showAs(R.layout.filter_category,
            category?.input,
            binder = {
                findViewById<TextView>(R.id.category_text).text = if (input == "category") string(R.string.filter_category_title) else title
                findViewById<LinearLayout>(R.id.filter_category_container).setOnClickListener(FilterCategoryPickerClickListener(this, input))

                val categoryIDs = category?.value ?: emptyList()
                if (categoryIDs.isNotEmpty()) {
                    // The IDs are the second element of each selected pair.
                    Categories.getCategoryWithId(this.io.db, categoryIDs.map { it.second }).take(1)
                            .subscribe { categories ->
                                val names = categories.map { it.name }.joinToString("_")
                                // A blank name list leaves any earlier category event in place.
                                if (names.isNotBlank()) {
                                    updateMapItem(filterTextEventCache, "kategória" to AnalyticsEvent("rozsireny-filter", "kategória", names))
                                }

                                // Chips whose text matches no loaded category name are removed;
                                // matching ones are kept rather than re-inflated.
                                findViewById<FlexboxLayout>(R.id.filter_category_flexbox).children.forEach { child ->
                                    if (categories.firstOrNull { it.name == child.findViewById<TextView>(R.id.filter_category_text).text.toString() } == null)
                                        findViewById<FlexboxLayout>(R.id.filter_category_flexbox).removeView(child)
                                }

                                // Names of the chips that survived, used to add only the missing
                                // ones.
                                val shown = findViewById<FlexboxLayout>(R.id.filter_category_flexbox).children
                                        .map { it.findViewById<TextView>(R.id.filter_category_text).text.toString() }

                                // A chip is added for each loaded category not yet shown, each
                                // with a click listener bound to that category.
                                categories.filter { !shown.contains(it.name) }.forEach { categoryItem ->
                                    findViewById<FlexboxLayout>(R.id.filter_category_flexbox).inflateAndAddView(R.layout.filter_category_item) {
                                        findViewById<TextView>(R.id.filter_category_text).text = categoryItem.name
                                        setOnClickListener(FilterCategoryItemClickListener(filter, input, this, categoryItem))
                                    }
                                }
                            }
                } else {
                    // With no selected categories, all chips and the category analytics event are
                    // cleared.
                    findViewById<FlexboxLayout>(R.id.filter_category_flexbox).removeAllViews()
                    updateMapItem(filterTextEventCache, "kategória" to null)
                }
            })
}

/**
 * Location item, following the category pattern. Selected location IDs load ParameterValues rows,
 * deduplicated by valID and shown by newName. With a null ID list the chips and the analytics
 * event are cleared; a non-null empty list changes nothing.
 */
fun filterLocality(title: String, input: String, locality: FilterItem.Location?, filter: Observable<Map<String, FilterItem>>): ListItem = showAs(R.layout.filter_location,
        locality?.input,
        binder = {
            findViewById<TextView>(R.id.location_text).text = title
            findViewById<LinearLayout>(R.id.filter_location_container).setOnClickListener(FilterLocalityPickerClickListener(this, input, locality))
            val localityIDs = locality?.valID
            if (localityIDs != null) {
                if (localityIDs.isNotEmpty())
                    ParameterValues.selectValueWithID(this.io.db, localityIDs).take(1).subscribe { values: List<ParameterValues.Model> ->
                        val names = values.distinctBy { it.valID }.map { it.newName }.joinToString("_")
                        // A blank name list leaves any earlier location event in place.
                        if (names.isNotBlank()) {
                            updateMapItem(filterTextEventCache, "lokalita" to AnalyticsEvent("rozsireny-filter", "lokalita", names))
                        }

                        // Location chips use the same chip layout and text ID as category chips,
                        // and are matched by newName.
                        findViewById<FlexboxLayout>(R.id.filter_location_flexbox).children.forEach { child ->
                            if (values.firstOrNull { it.newName == child.findViewById<TextView>(R.id.filter_category_text).text.toString() } == null)
                                findViewById<FlexboxLayout>(R.id.filter_location_flexbox).removeView(child)
                        }

                        val shown = findViewById<FlexboxLayout>(R.id.filter_location_flexbox).children
                                .map { it.findViewById<TextView>(R.id.filter_category_text).text.toString() }

                        // distinctBy keeps one chip per valID even when several rows share it.
                        values.distinctBy { it.valID }.filter { !shown.contains(it.newName) }.forEach { locationFromDb ->
                            findViewById<FlexboxLayout>(R.id.filter_location_flexbox).inflateAndAddView(R.layout.filter_category_item) {
                                findViewById<TextView>(R.id.filter_category_text).text = locationFromDb.newName
                                setOnClickListener(FilterLocalityItemClickListener(filter, input, this, locationFromDb))
                            }
                        }
                    }
            } else {
                findViewById<FlexboxLayout>(R.id.filter_location_flexbox).removeAllViews()
                updateMapItem(filterTextEventCache, "lokalita" to null)
            }
        })

/**
 * true maps to 1 and false to null; passed to updateMapItem, null removes the key.
 */
fun Boolean.filterChange(): Int? = if (this) 1 else null

/**
 * Returns the second element of each selected pair; a null or empty category yields listOf(0).
 */
internal fun FilterItem.Category?.getCategoriesID() = this?.value?.takeIf { it.isNotEmpty() }?.map { it.second } ?: listOf(0)

// Puts the pair into the map, or removes its key when the value is null.
@JvmName("updateMapItemOf")
internal fun <A, B> BehaviorSubject<Map<A, B>>.updateMapItem(pair: Pair<A, B?>) = updateMapItem(this, pair)

/**
 * Reads the subject's current map through take(1), which a BehaviorSubject delivers synchronously,
 * then emits a new map. Example: {a=1} with (b to 2) gives {a=1, b=2}, and (a to 2) replaces a. (a
 * to null) gives {}; removing a missing key emits an unchanged copy.
 */
internal fun <A, B> updateMapItem(update: BehaviorSubject<Map<A, B>>, pair: Pair<A, B?>) {
    pair.second?.let { second ->
        update.take(1).subscribe {
            // Map addition builds a new map, so the map previously emitted is left as it was.
            update.onNext(it + (pair.first to second))
        }
    } ?: update.take(1).subscribe {
        // A null value removes every entry with this key instead of storing null.
        update.onNext(it.filter { it.key != pair.first })
    }
}
