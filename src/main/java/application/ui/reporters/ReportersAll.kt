/*
 * Shows one reporter's adverts and lets the user manage that reporter.
 * startReporterAllActivityWithId opens ReportersAllActivity with the reporter id in its extras,
 * and reportersAll hands the layout to ReportersAllBinder through whenAttached. showContent fills
 * the recycler with advert rows, an empty row or a trailing load-more row, sets up the count label
 * and rebuilds the toolbar menu. The delete, notifications and update menu items each lead to a
 * dialog or the filter screen. Changes leave this code only as AppEvents passed to send, and views
 * are found by id in the current layout each time.
 */
package application.ui.reporters

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.AppEvent

import application.io
import application.send
import application.ui.discover.countLabelText
import application.ui.filter.startFilterActivity

import com.google.android.material.snackbar.Snackbar

import common.andNullable
import common.extensions.SpinAdapter
import common.extensions.activity
import common.extensions.beVisible
import common.extensions.beVisibleIf
import common.extensions.color
import common.extensions.content
import common.extensions.fadeIn
import common.extensions.fadeOut
import common.extensions.getFilterFromString
import common.extensions.handleAndResolveError
import common.extensions.load
import common.extensions.loadFit
import common.extensions.loadingEffect
import common.extensions.logAnalytics
import common.extensions.putMapEntry
import common.extensions.setGDPRDisclaimerText
import common.extensions.showHeaderDate
import common.extensions.string
import common.extensions.toHtml
import common.rx.checkedEvent
import common.rx.textChangedEvent
import common.rx.whenAttached
import common.support.ListItem
import common.support.RecyclerListView
import common.support.showAs

import functional.Update

import io.checkNotificationsPermission

import kotlinx.android.synthetic.main.advert_item.view.*

import model.FilterContent
import model.FilterContentWrapper
import model.Frequency
import model.advertisements.Advert
import model.advertisements.Countable
import model.advertisements.Reporter
import model.advertisements.ReporterDetail
import model.advertisements.ReporterId

import rx.Observable

import sk.azet.nehnutelnosti.R

/**
 * Extras key for the reporter id; the screen that reads the id must use the same key.
 */
val reporterIndex = "sk.azet.nehnutelnsoti.actual.ids"
val parameter: (View, Reporter) -> View = ReportersAllParameter

/**
 * The loop runs over a one-entry map, so exactly one extra (reporterIndex to the raw id) goes into
 * the intent before the activity starts.
 */
fun Context.startReporterAllActivityWithId(reporterId: ReporterId) {
    val intent = Intent(this, ReportersAllActivity::class.java)
    for (entry in mapOf(reporterIndex to reporterId.id)) {
        intent.putMapEntry(entry)
    }
    startActivity(intent)
}


fun View.reportersAll() {
    return whenAttached(ReportersAllBinder)
}

/**
 * A one-row list used when the reporter has no adverts.
 */
private fun emptyItem() =
    listOf(showAs(R.layout.adverts_empty, ReportersAllEmptyItem))

/**
 * Builds the trailing row that drives paging. When its block runs it shows the loading effect,
 * then acts on loadingMore. NotRunning sends LoadMoreReportersDetail for this reporter's id. Error
 * shows a retry snackbar. Any other state only keeps the loading effect.
 */
fun loadMore(reporter: ReporterDetail): ListItem {
    return showAs(R.layout.advert_load_more) {
        loadingEffect()
        when (val loadingMore = reporter.loadingMore) {
            is Update.NotRunning -> send(AppEvent.LoadMoreReportersDetail(reporter.data.reporterId))
            is Update.Error -> {
                // The snackbar is anchored to the screen's coordinator layout, found through the
                // row's activity, and its text comes from handleAndResolveError.
                val layout = activity.findViewById<CoordinatorLayout>(R.id.reporter_all_linear_layout)
                val message = context.handleAndResolveError(loadingMore.value)
                val retry = string(R.string.retry)
                // the snackbar is only shown while the screen is in the foreground
                if (layout.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // LENGTH_INDEFINITE keeps the snackbar up until its action runs or it is
                    // dismissed, and ReportersAllSnackBarAction gets the snackbar, this row and
                    // the reporter to retry with.
                    val snackBar = Snackbar.make(layout, message, Snackbar.LENGTH_INDEFINITE)
                    snackBar.setAction(retry, ReportersAllSnackBarAction(snackBar, this, reporter))
                    snackBar.show()
                }
            }
            else -> {

            }
        }
    }
}

/**
 * Chooses the rows. No adverts gives only the empty row and never a load-more row. Otherwise there
 * is one row per advert, each told lastTimeRequested for its new badge, and loadMore is passed to
 * andNullable only when canLoadMore is true.
 */
fun View.showContent(reporter: ReporterDetail) {
    val items = if (reporter.data.advertisements.isEmpty()) {
        emptyItem()
    } else {
        val items = reporter.data.advertisements.map { advertItem(it, reporter.data.lastTimeRequested) }
        items.andNullable(if (reporter.canLoadMore) loadMore(reporter) else null)
    }
    this.findViewById<RecyclerListView>(R.id.reporter_all_recycler)
        .show(items)
    setupCountLabelOnReporter(reporter.data)
    val toolbar = findViewById<Toolbar>(R.id.reporter_all__toolbar)
    // showContent can run again for each new ReporterDetail. inflateMenu adds items, so clearing
    // first stops the items from doubling, and the listener below is replaced so that it uses the
    // latest reporter.
    toolbar.menu.clear()
    toolbar.inflateMenu(R.menu.reporter_item_menu)
    toolbar.setOnMenuItemClickListener {
        when (it.itemId) {
            R.id.reporter_item_delete -> {
                val title = string(R.string.reporters_delete_dialog_title, reporter.data.name)
                val positive = string(R.string.reporters_delete_dialog_positive)
                val negative = string(R.string.reporters_delete_dialog_negative)
                // Delete asks for confirmation first: the positive button runs
                // ReportersAllRemoveClickListener with this view and reporter, a cancel goes to
                // ReportersAllCancelListener, and the negative button does nothing.
                val builder = AlertDialog.Builder(context)
                builder.setTitle(title)
                builder.setCancelable(true)
                builder.setOnCancelListener(ReportersAllCancelListener(this))
                builder.setOnDismissListener { }
                builder.setPositiveButton(positive, ReportersAllRemoveClickListener(this, reporter))
                builder.setNegativeButton(negative) { _, _ -> }
                builder.create().show()
            }
            R.id.reporter_item_notifications -> {
                reporterNotificationsDialog(
                    reporterName = reporter.data.name,
                    reporterId = reporter.data.reporterId,
                    reporterEmail = reporter.data.email,
                    filter = reporter.data.search,
                    pushNotificationsEnabled = reporter.data.pushNotificationsEnabled,
                    emailNotificationsEnabled = reporter.data.emailNotificationsEnabled,
                    emailNotificationsFrequency = reporter.data.emailNotificationsFrequency
                )
            }
            // Logs an analytics event, then opens the filter screen with UpdateReporter content.
            // The content holds the current name, email, id, notification settings and the stored
            // search string parsed by getFilterFromString.
            R.id.reporter_item_update -> {
                activity.logAnalytics("hladania", "vsetky_moznosti_hladania", "upravit")
                context.startFilterActivity(
                    FilterContentWrapper(
                        FilterContent.UpdateReporter(
                            reporter.data.name,
                            reporter.data.email,
                            reporter.data.reporterId,
                            reporter.data.search.getFilterFromString(),
                            reporter.data.emailNotificationsEnabled,
                            reporter.data.pushNotificationsEnabled,
                            reporter.data.emailNotificationsFrequency
                        )
                    )
                )
            }
        }
        // Every click is reported as handled, including item ids that match no branch.
        true
    }
}

/**
 * The dialog's widgets are filled only after show, in the whenAttached block. The positive button
 * reads the widgets as they are when pressed, not the arguments, except for the name, the id and
 * the filter string.
 */
fun View.reporterNotificationsDialog(reporterName: String,
                                     reporterId: ReporterId,
                                     reporterEmail: String,
                                     filter: String,
                                     pushNotificationsEnabled: Boolean,
                                     emailNotificationsEnabled: Boolean,
                                     emailNotificationsFrequency: Frequency) {
    val dialogView = View.inflate(context, R.layout.reporter_dialog_notifications, null)
    val title = string(R.string.reporters_add_dialog_notifications_title)
    val positive = string(R.string.reporters_add_dialog_positive)
    val negative = string(R.string.reporters_add_dialog_negative)
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setCancelable(true)
    builder.setOnCancelListener { }
    builder.setOnDismissListener { }
    builder.setPositiveButton(positive) { _, _ ->
        io.saveReportersEmail(dialogView.findViewById<EditText>(R.id.reporter_edittext_email).content)
        val reporterEmail = dialogView.findViewById<EditText>(R.id.reporter_edittext_email).content
        val filterContentQuery = filter.getFilterFromString()
        val pushNotificationsEnabled = dialogView.findViewById<Switch>(R.id.reporter_switch_push).isChecked
        val emailNotificationsEnabled = dialogView.findViewById<Switch>(R.id.reporter_switch_email).isChecked
        // A null selection, or one that is not a Frequency, throws a RuntimeException inside the
        // click handler.
        val frequency = dialogView.findViewById<Spinner>(R.id.reporter_frequency_spinner).selectedItem as? Frequency
            ?: throw RuntimeException("not acceptable type")

        // The name, id and parsed filter come from the arguments, while the email, both switches
        // and the frequency come from the dialog.
        send(AppEvent.UpdateReporter(
            reporterName, reporterEmail,
            reporterId, filterContentQuery, pushNotificationsEnabled,
            emailNotificationsEnabled, frequency)
        )

    }
    builder.setNegativeButton(negative) { _, _ -> }
    builder.setView(dialogView)
    val dialog = builder.create()

    // The keyboard is asked to show on open only when email notifications were already on.
    if (emailNotificationsEnabled) {
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }
    dialog.show()

    dialogView.whenAttached { bind ->
        dialogView.findViewById<TextView>(R.id.reporter_textview_gdpr_disclaimer).setGDPRDisclaimerText()
        dialogView.findViewById<Switch>(R.id.reporter_switch_email).isChecked = emailNotificationsEnabled
        dialogView.findViewById<Switch>(R.id.reporter_switch_push).isChecked = pushNotificationsEnabled
        // Turning push on runs checkNotificationsPermission on the dialog's activity, and turning
        // it off does nothing.
        dialogView.findViewById<Switch>(R.id.reporter_switch_push).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                dialogView.activity.checkNotificationsPermission()
            }
        }
        // The frequency picker starts visible only if email notifications were on.
        dialogView.findViewById<FrameLayout>(R.id.frequency_select_container).beVisibleIf(emailNotificationsEnabled)
        // Email text changes and email-switch toggles both re-run the visibility check, but only
        // the switch's checked state decides it.
        val events = Observable.merge(
            dialogView.findViewById<EditText>(R.id.reporter_edittext_email).textChangedEvent(),
            dialogView.findViewById<Switch>(R.id.reporter_switch_email).checkedEvent()
        )
        bind(events) {
            dialogView.findViewById<FrameLayout>(R.id.frequency_select_container)
                .beVisibleIf(dialogView.findViewById<Switch>(R.id.reporter_switch_email).isChecked)
        }
        dialogView.findViewById<EditText>(R.id.reporter_edittext_email).content = reporterEmail
        val spinner = dialogView.findViewById<Spinner>(R.id.reporter_frequency_spinner)
        // The adapter lists Frequency.values() in declaration order, so indexOf gives the matching
        // position. For example, the third constant selects position 2.
        spinner.adapter = SpinAdapter(spinner.context, Frequency.values().toList(), ReportersAllFrequencyItemFactory)
        dialogView.findViewById<Spinner>(R.id.reporter_frequency_spinner)
            .setSelection(Frequency.values().indexOf(emailNotificationsFrequency))
    }
}

/**
 * Keeps the result-count label in step with scrolling. The text is set now and on every scroll. If
 * count is 0 or less, the label fades out on any scroll-state change. When the first item is fully
 * visible, it fades in. Otherwise it shows while scrolling and fades out once the list is idle.
 */
fun View.setupCountLabelOnReporter(advertisements: Countable) {
    val countTextView = findViewById<TextView>(R.id.reporter_all_results_textview_count)
    val adListView = findViewById<RecyclerListView>(R.id.reporter_all_recycler)
    // All earlier scroll listeners are removed, so repeated calls do not stack listeners that
    // still hold an older Countable.
    adListView.clearOnScrollListeners()
    adListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            findViewById<TextView>(R.id.reporter_all_results_textview_count).text = countLabelText(advertisements, recyclerView)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (advertisements.count <= 0) {
                findViewById<TextView>(R.id.reporter_all_results_textview_count).fadeOut()
            } else {
                with(recyclerView.layoutManager) {
                    // The top-of-list check only works with a LinearLayoutManager; any other
                    // layout manager always falls through to the scroll-state rule.
                    if (this is LinearLayoutManager && findFirstCompletelyVisibleItemPosition() == 0) {
                        findViewById<TextView>(R.id.reporter_all_results_textview_count).fadeIn()
                    } else {
                        when (newState) {
                            RecyclerView.SCROLL_STATE_IDLE -> {
                                findViewById<TextView>(R.id.reporter_all_results_textview_count).fadeOut()
                            }
                            else -> {
                                findViewById<TextView>(R.id.reporter_all_results_textview_count).fadeIn()
                            }
                        }
                    }
                }
            }

        }
    })
    countTextView.text = countLabelText(advertisements, findViewById<RecyclerListView>(R.id.reporter_all_recycler))
    // The first visibility is decided by count alone: 5 shows the label, and 0 hides it.
    countTextView.beVisibleIf(advertisements.count > 0)
}

/**
 * A one-row placeholder list with ReportersAllLoadingItem, for use while adverts load.
 */
fun loadingAdvertItem() =
    listOf(showAs(R.layout.advert_item_empty, ReportersAllLoadingItem))

/**
 * Binds one advert row through the layout's synthetic view ids. Every field is set on each call,
 * so nothing from an earlier advert bound to the same view remains.
 */
fun advertItem(advert: Advert,
               lastTimeRequested: Long) : ListItem {

    return showAs(R.layout.advert_item) {
        preview_image.loadFit(advert.photo?.toString())
        price.text = advert.price.capitalize().toHtml()
        // Price per meter shows only when priceText has a first entry and it is not blank, and its
        // text is set from that same entry.
        price_per_meter.beVisibleIf(advert.priceText.firstOrNull()?.isBlank() == false)
        price_per_meter.text = advert.priceText.firstOrNull()?.toHtml()
        title.text = advert.title.toHtml()
        // Blank parts are dropped and the rest are joined with ", ". For example, a blank street
        // with location "Center" gives "Center".
        location.text = listOf(advert.street, advert.location).filter { !it.isBlank() }.joinToString().toHtml()
        // The new badge shows when timeCreatedReal divided by 1000 is greater than
        // lastTimeRequested. For example, 1_600_000 gives 1600, which is greater than 1500, so it
        // shows.
        advert_isnew.beVisibleIf( lastTimeRequested < advert.timeCreatedReal / 1000)
        advert_date.text = advert.date.showHeaderDate(this.context)
        advert_top_cart.beVisibleIf(advert.top)
        advert_premium_cart.beVisibleIf(advert.premium)
        owner_promo.beVisibleIf(advert.isPrivatePromo)
        advert_item__video_count.beVisibleIf(advert.videosCount != 0)
        advert_discount_cart.beVisibleIf(advert.discountPercent != 0)
        // The text is set even when the discount cart is hidden; 15 gives "-15%".
        advert_discount.text = "-${advert.discountPercent}%"
        // The heart is filled when hasObserver is true, and ReportersAllAdvertClick handles taps
        // on it.
        favorite.setImageResource(if (advert.hasObserver) R.drawable.ic_like_filled else R.drawable.ic_like_outline)
        favorite.setOnClickListener(ReportersAllAdvertClick(this, advert))
        advert_divider.beVisible()
        advert_divider.setBackgroundColor(color(R.color.new_color_divider))
        advert_item__video_count.beVisibleIf(advert.videosCount != 0)
        advert_item__video_count_tv.text = advert.videosCount.toString()
        photo_preview.beVisibleIf(advert.photosCount != 0)
        advert_item__photo_count_tv.text = advert.photosCount.toString()

        highlighted_images.beVisibleIf(advert.highlightPhotos.isNotEmpty())
        // All three highlight slots are reset to transparent first, so a slot this advert has no
        // photo for never keeps an image set earlier on this view.
        highlighted_image_1.setImageResource(android.R.color.transparent)
        highlighted_image_2.setImageResource(android.R.color.transparent)
        highlighted_image_3.setImageResource(android.R.color.transparent)

        // Only the first three highlight photos are loaded, and any beyond that are ignored.
        advert.highlightPhotos.run {
            getOrNull(0)?.let {
                highlighted_image_1.load(it)
            }
            getOrNull(1)?.let {
                highlighted_image_2.load(it)
            }
            getOrNull(2)?.let {
                highlighted_image_3.load(it)
            }
        }
        // A tap anywhere else on the row goes to ReportersAllDetailClick with this advert.
        setOnClickListener(ReportersAllDetailClick(this, advert))
    }
}
