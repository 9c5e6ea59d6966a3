/*
 * Builds the rows and dialogs of an advert discovery list: factory functions return ListItem rows
 * through showAs, and each row binds advert, error, empty, loading, load-more or save-search
 * views. Data flows in from Countable, AdvertisementsWrapper and Advert models, and user actions
 * go back out as AppEvents through send. A floating count label is driven by a scroll listener on
 * the discover_items list. countLabelText and positionOfSavedBanners share one rule for where
 * save-search banners sit among the adverts, so the position shown skips banners already scrolled
 * past. The save-search dialog persists the typed email on every exit and fills it from the login
 * session when opened.
 */
package application.ui.discover

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import api.PropError

import app.AppEvent

import application.io
import application.send
import application.state
import application.ui.filter.thousandStyle

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics

import common.extensions.ContextDialogOnShowListener
import common.extensions.SpinAdapter
import common.extensions.activity
import common.extensions.beGone
import common.extensions.beGoneIf
import common.extensions.beInvisible
import common.extensions.beVisibleIf
import common.extensions.content
import common.extensions.fadeInOrOut
import common.extensions.imageDimensions
import common.extensions.handleAndResolveError
import common.extensions.isEmailCorrect
import common.extensions.load
import common.extensions.loadFit
import common.extensions.loadingEffect
import common.extensions.logAnalytics
import common.extensions.noFilterParameterDialog
import common.extensions.plural
import common.extensions.px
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

import database.ParameterValues

import functional.getValueOrNull
import functional.State
import functional.Update

import http.HttpError
import http.isExpiredToken

import io.checkNotificationsPermission

import kotlinx.android.synthetic.main.advert_item.view.*
import kotlinx.android.synthetic.main.reporter_dialog_edittext.view.*
import kotlinx.android.synthetic.main.reporter_save_item.view.*

import login.LoginType

import model.FilterItem
import model.Frequency
import model.advertisements.Advert
import model.advertisements.AdvertisementId
import model.advertisements.AdvertisementsWrapper
import model.advertisements.Countable

import rx.Observable
import rx.subjects.PublishSubject

import sk.azet.nehnutelnosti.R

import ui.LoginActivity

val DISCOVER_LOCATION_ID = 10003

/**
 * A PublishSubject does not replay, so only subscribers present when Unit is emitted receive the
 * scroll-to-top signal.
 */
val discoverScrollToTop:PublishSubject<Unit> = PublishSubject.create()

fun View.list() {
    whenAttached(ListBinder)
}

/**
 * ERROR_TAG is set as the view tag of every error-state row built by showErrorState.
 */
val ERROR_TAG = "sk.azet.nehnutelnosti.error"
val EMPTY_TAG = "sk.azet.nehnutelnosti.empty"

internal fun emptyItem(): List<ListItem> = listOf(showAs(R.layout.adverts_empty, EmptyItemBinder))

/**
 * Every existing scroll listener on the list is cleared before one is added, so calling this again
 * for new data replaces the previous listener instead of stacking a second one; this also removes
 * any other scroll listeners on that list.
 */
internal fun View.setupCountLabel(advertisements: Countable) {
    this.findViewById<RecyclerListView>(R.id.discover_items).clearOnScrollListeners()

    this.findViewById<RecyclerListView>(R.id.discover_items).addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // With adverts, the label stays visible while the first row is fully visible or while
            // a scroll is in progress, and fades out once scrolling goes idle further down; with a
            // zero count it is always kept visible.
            if (advertisements.count > 0) {
                val layoutManager = recyclerView.layoutManager
                if ((layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() == 0) {
                    findViewById<TextView>(R.id.results_textview_count).fadeInOrOut(true)
                } else {
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            findViewById<TextView>(R.id.results_textview_count).fadeInOrOut(false)
                        }
                        else -> {
                            findViewById<TextView>(R.id.results_textview_count).fadeInOrOut(true)
                        }
                    }
                }
            } else {
                findViewById<TextView>(R.id.results_textview_count).fadeInOrOut(true)
            }
        }

        // The text is recomputed on every scroll step, so the position in the label follows the
        // list continuously.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val countLabel = findViewById<TextView>(R.id.results_textview_count)
            countLabel.text = countLabelText(advertisements, recyclerView)
        }
    })

    // The text is set once here because onScrolled does not run until the list actually scrolls;
    // the label starts visible only when there is at least one advert.
    val countLabel = findViewById<TextView>(R.id.results_textview_count)
    countLabel.text = countLabelText(advertisements, this.findViewById<RecyclerListView>(R.id.discover_items))
    this.findViewById<TextView>(R.id.results_textview_count).fadeInOrOut(advertisements.count > 0)
}

/**
 * Removing the scroll listener keeps later scroll events from fading the label back in after it is
 * hidden.
 */
internal fun View.hideCountLabel() {
    this.findViewById<RecyclerListView>(R.id.discover_items)?.clearOnScrollListeners()
    this.findViewById<TextView>(R.id.results_textview_count).fadeInOrOut(false)
}

/**
 * Returns null for any layout manager other than LinearLayoutManager. Otherwise the position is a
 * row index that counts banners, and subtracting the banners already passed turns it into an
 * advert number; the label then reads as that number out of the total.
 */
fun View.countLabelText(advertisements: Countable, recyclerView:RecyclerView, containsBanners:Boolean = true) = recyclerView.layoutManager.let {
    when (it) {
        is LinearLayoutManager -> {
            // A zero scroll offset means the list is at its very top, so position 0 is used.
            // Otherwise the largest of the three indices is taken, which is usually the last fully
            // visible row.
            val firstItemPos = if (recyclerView.computeVerticalScrollOffset() == 0) { 0 } else {  arrayOf(it.findFirstCompletelyVisibleItemPosition(), it.findLastCompletelyVisibleItemPosition(), it.findFirstVisibleItemPosition()).max() }
            // banners above the current position are not counted as adverts
            val scrolledBannerCount: Int = if (containsBanners) { positionOfSavedBanners(advertisements.count).mapIndexed { idx, i -> firstItemPos > i + idx }.count { it } } else { 0 }

            // Example: count 25 gives banners [4, 24], which become rows 4 and 25 because each
            // earlier banner shifts later ones down by idx. At row 10 only the first is passed, so
            // the label shows 10 + 1 - 1 = 10 of 25. At or before the first advert it shows the
            // total instead.
            if ((firstItemPos - scrolledBannerCount) > 0) {
                plural(R.plurals.previews_position_label, advertisements.count, "${firstItemPos + 1  - scrolledBannerCount}", advertisements.count.thousandStyle())
            } else {
                plural(R.plurals.previews_count_label, advertisements.count, advertisements.count.thousandStyle())
            }
        }
        else -> null
    }
}

/**
 * Default texts, image and an action that sends defaultEvent are bound first. Only HTTP errors
 * then change them: NetworkUnreachable swaps image and texts but keeps the default action, while
 * ConnectionProblem and Timeout also replace the action with a feedback listener. A null or
 * non-HTTP error keeps the defaults.
 */
private fun showErrorState(@LayoutRes layout: Int, error: PropError?, defaultEvent: AppEvent): ListItem =
        showAs(layout) {
            tag = ERROR_TAG

            findViewById<TextView>(R.id.error_text).text = string(R.string.advert_error_default)
            findViewById<TextView>(R.id.error_description).text = string(R.string.advert_error_description_default)
            findViewById<TextView>(R.id.error_action_text).text = string(R.string.advert_error_button_default)
            findViewById<ImageView>(R.id.error_image).setImageResource(R.drawable.error_image)

            val actionLayout:FrameLayout = findViewById(R.id.error_action)
            actionLayout.setOnClickListener(SendEventClickListener(this, defaultEvent))

            if (error is PropError.Http) {
                val httpError = error.e

                // HTTP errors are reported to Crashlytics unless they are expired-token errors.
                if (!error.isExpiredToken) {
                    FirebaseCrashlytics.getInstance().recordException(httpError)
                }

                if (httpError is HttpError.NetworkUnreachable) {
                    findViewById<ImageView>(R.id.error_image).setImageResource(R.drawable.error_no_connection_image)
                    findViewById<TextView>(R.id.error_text).text = string(R.string.advert_error_no_connection)
                    findViewById<TextView>(R.id.error_description).text = string(R.string.advert_error_description_no_connection)
                } else if (httpError is HttpError.ConnectionProblem || httpError is HttpError.Timeout) {
                    findViewById<ImageView>(R.id.error_image).setImageResource(R.drawable.error_api_image)
                    findViewById<TextView>(R.id.error_text).text = string(R.string.advert_error_api)
                    findViewById<TextView>(R.id.error_description).text = string(R.string.advert_error_description_api)

                    findViewById<TextView>(R.id.error_action_text).text = string(R.string.advert_error_button_send_feedback)

                    val feedbackLayout:FrameLayout = findViewById(R.id.error_action)
                    feedbackLayout.setOnClickListener(SendFeedbackClickListener(this))
                }
            }

            // The description row is removed from the layout when the chosen description text is
            // empty.
            findViewById<TextView>(R.id.error_description).beGoneIf(findViewById<TextView>(R.id.error_description).text.isNullOrEmpty())
        }

/**
 * The small and full variants differ only in the layout passed to showErrorState.
 */
fun showSmallErrorState(error: PropError?, event: AppEvent): ListItem =
        showErrorState(R.layout.advert_error, error, event)

fun showFullErrorState(error: PropError?, event: AppEvent): ListItem =
        showErrorState(R.layout.advert_error_full, error, event)

/**
 * Indices are advert positions before banners are inserted. Examples: 8 adverts give [7], 20 give
 * [4, 19], 50 give [4, 19, 49]. A count of 0 gives [-1].
 */
internal fun positionOfSavedBanners(countOfAdverts:Int) = when {
    countOfAdverts <= 10 -> listOf(countOfAdverts - 1)
    countOfAdverts in 11..30 -> listOf(4, countOfAdverts - 1)
    else -> listOf(4, 19, countOfAdverts - 1)
}

/**
 * Binds one advert card, and each optional badge is shown only when its value is set. Row clicks
 * and favourite clicks get separate listeners, and both receive isDevelopersProject.
 */
fun advertItem(advert: Advert, itemType: AdvertItemType, isDevelopersProject: Boolean = false): ListItem =
        showAs(R.layout.advert_item) {
            preview_image.loadFit(advert.photo?.toString())

            advert_isnew.beGone()

            price.text = advert.price.toHtml().capitalize()

            // Price per meter is shown only when the first priceText entry exists and is not
            // blank.
            price_per_meter.beVisibleIf(advert.priceText.firstOrNull()?.isBlank() == false)
            price_per_meter.text = advert.priceText.firstOrNull()?.toHtml()

            title.text = advert.title.toHtml()
            // Blank street or location parts are dropped, and the rest are joined with the default
            // ", " separator.
            location.text = listOf(advert.street, advert.location).filterNot { it.isBlank() }.joinToString().toHtml()

            preview_image.layoutParams = preview_image.layoutParams.apply {
                val size = Point()

                activity.windowManager.defaultDisplay.getSize(size)
                // Sets a 16:9 image height from the screen width minus px(32). For example, a
                // width of 1080 with px(32) = 96 gives (1080 - 96) * 9 / 16 = 553 after integer
                // division.
                height = (size.x - px(32)) * 9 / 16
            }

            advert_date.text = advert.date.showHeaderDate(context)

            owner_promo.beVisibleIf(advert.isPrivatePromo)

            advert_top_cart.beVisibleIf(advert.top)

            advert_premium_cart.beVisibleIf(advert.premium)

            // Video, discount and photo texts are always set, but their containers are visible
            // only for non-zero values.
            advert_item__video_count.beVisibleIf(advert.videosCount != 0)
            advert_item__video_count_tv.text = "${advert.videosCount}"

            advert_discount_cart.beVisibleIf(advert.discountPercent != 0)
            advert_discount.text = "-${advert.discountPercent}%"

            photo_preview.beVisibleIf(advert.photosCount != 0)
            advert_item__photo_count_tv.text = "${advert.photosCount}"

            highlighted_images.beVisibleIf(advert.highlightPhotos.isNotEmpty())

            // All three slots are cleared first, so a slot with no URL for this advert shows
            // nothing instead of an earlier image.
            highlighted_image_1.setImageResource(android.R.color.transparent)
            highlighted_image_2.setImageResource(android.R.color.transparent)
            highlighted_image_3.setImageResource(android.R.color.transparent)

            advert.highlightPhotos.apply {
                getOrNull(0)?.let { imgUrl -> highlighted_image_1.load(imgUrl) }
                getOrNull(1)?.let { imgUrl -> highlighted_image_2.load(imgUrl) }
                getOrNull(2)?.let { imgUrl -> highlighted_image_3.load(imgUrl) }
            }

            // The heart icon is filled when the advert already has an observer.
            favorite.setImageResource(if (advert.hasObserver) R.drawable.ic_like_filled else R.drawable.ic_like_outline)
            favorite.setOnClickListener(AdvertFavouriteClickListener(this, advert, isDevelopersProject))

            setOnClickListener(AdvertDetailClickListener(isDevelopersProject, this, advert))
        }

/**
 * Binding this row starts the next page: while no load is running it sends LoadMoreAdverts, so the
 * row reaching the screen triggers paging. On Update.Error it offers a retry Snackbar. In any
 * other state it only shows the loading effect.
 */
fun loadMore(adverts: AdvertisementsWrapper): ListItem =
        showAs(R.layout.advert_load_more) {
            loadingEffect()

            when (val loadingMore = adverts.loadingMore) {
                is Update.NotRunning -> {
                    send(AppEvent.LoadMoreAdverts(activity.imageDimensions))
                }
                is Update.Error -> {
                    val coordinatorLayout = activity.findViewById<CoordinatorLayout>(R.id.home_layout)

                    coordinatorLayout?.let { layout ->
                        val error = context.handleAndResolveError(loadingMore.value ?: return@let)
                        val actionText = string(R.string.retry)

                        // The Snackbar appears only while the activity is at least RESUMED. It has
                        // no timeout and stays until its retry action or a dismissal.
                        if (layout.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            Snackbar.make(layout, error, Snackbar.LENGTH_INDEFINITE).apply {
                                setAction(actionText, LoadMoreSnackBarClickListener(this, this@showAs))

                                show()
                            }
                        }
                    }

                }
                else -> {}
            }

        }

fun saveReporter(isNextItemHighlighted:Boolean): ListItem =
        showAs(R.layout.reporter_save_item) {
            reporter_save_button.setOnClickListener(SaveReporterClickListener(this))

            // The divider is hidden when the next row is highlighted.
            save_reporter_divider.beVisibleIf(!isNextItemHighlighted)
        }

internal fun loadingAdvertItem(): List<ListItem> = listOf(showAs(R.layout.advert_item_empty, LoadingAdvertItemBinder))

/**
 * Cancel and dismiss do nothing, and the negative button only closes the dialog. The positive
 * button logs through FavouriteSaveLogger, opens LoginActivity, sends the favourite request
 * wrapped in AddToFavouriteAfterLogin and then runs tracking.
 */
fun View.favouriteLoginDialog(advertId: AdvertisementId, tracking: () -> Unit) {
    AlertDialog.Builder(context).apply {
        var message = string(R.string.favourite_login_message)
        var title = string(R.string.favourite_login_title)
        var positive = string(R.string.favourite_login)

        var negative = string(R.string.ok)

        message?.let { this.setMessage(it) }

        setCancelable(true)
        setOnCancelListener { }
        setOnDismissListener { }

        positive?.let {
            setPositiveButton(it) { _: DialogInterface, _: Int ->
                actualDiscoverView.take(1).subscribe(FavouriteSaveLogger(this@favouriteLoginDialog))

                this@favouriteLoginDialog.context.startActivity(Intent(this@favouriteLoginDialog.context, LoginActivity::class.java))

                this@favouriteLoginDialog.send(AppEvent.AddToFavouriteAfterLogin(AppEvent.AddToFav(advertId)))

                tracking()
            }
        }
        negative?.let {
            setNegativeButton(it) { _: DialogInterface, _: Int -> }
        }
        title?.let {
            setTitle(it)
        }

        create().also {
            it.setOnShowListener(ContextDialogOnShowListener(dialog = it))
        }.show()
    }
}

/**
 * An empty filter shows noFilterParameterDialog instead. Otherwise the typed email is saved
 * through io on cancel, on the negative button and on the positive button, and the positive button
 * also sends AddReporter with the name, email, both switch states and the selected frequency.
 */
fun View.saveReporterDialog(filter: Map<String, FilterItem>) {
    if (filter.isNotEmpty()) {
        val dialogView = View.inflate(context, R.layout.reporter_dialog_edittext, null)
        dialogView.reporter_switch_push.setOnCheckedChangeListener { compoundButton, shouldShow -> pushSwitchChanged(dialogView, compoundButton, shouldShow) }

        var message = string(R.string.reporters_add_dialog_title)
        var positive = string(R.string.reporters_add_dialog_positive)
        var negative = string(R.string.reporters_add_dialog_negative)

        AlertDialog.Builder(context).apply {
            message?.let { this.setTitle(it) }

            setCancelable(true)
            setOnCancelListener {
                io.saveReportersEmail(dialogView.reporter_edittext_email.content)

                activity.logAnalytics("domov", "ulozit-hladanie", "zrusit")
            }
            setOnDismissListener { }

            positive?.let {
                setPositiveButton(it) { dialog, which ->
                    activity.logAnalytics("domov", "ulozit-hladanie", "ulozit")
                    io.saveReportersEmail(dialogView.reporter_edittext_email.content)
                    (send(
                            AppEvent.AddReporter(
                                    dialogView.reporter_edittext_name.content,
                                    dialogView.reporter_edittext_email.content,
                                    dialogView.reporter_switch_push.isChecked,
                                    dialogView.reporter_switch_email.isChecked,
                                    (dialogView.reporter_frequency_spinner.selectedItem as? Frequency) ?: throw RuntimeException("not acceptable type")
                            )
                    ))
                }
            }

            negative?.let {
                setNegativeButton(it) { _: DialogInterface, _: Int ->
                    io.saveReportersEmail(dialogView.reporter_edittext_email.content)

                    activity.logAnalytics("domov", "ulozit-hladanie", "zrusit")
                }
            }
            setView(dialogView)

            val dialog = create().also {
                // Asks for the soft keyboard to be shown when the dialog opens.
                it.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                it.setOnShowListener(ContextDialogOnShowListener(dialog = it))
                it.show()

                // AlertDialog buttons exist only after show(), so the initial enabled state is set
                // here: a non-blank name and an email that passes isEmailCorrect.
                it.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = dialogView.reporter_edittext_name.content.isNotBlank() && dialogView.reporter_edittext_email.content.isEmailCorrect()
            }

            dialogView.whenAttached {
                dialogView.reporter_textview_gdpr_disclaimer.setGDPRDisclaimerText()

                // Any change to the name, the email or the email switch is merged into one stream
                // handled by ReporterDialogWatcher, which receives the dialog along with the
                // events.
                it.invoke(Observable.merge(dialogView.reporter_edittext_name.textChangedEvent(), dialogView.reporter_edittext_email.textChangedEvent(), dialogView.reporter_switch_email.checkedEvent()), ReporterDialogWatcher(dialogView, dialog))

                // take(1) reads only the current session, so a later login change never overwrites
                // the email field.
                dialogView.state.session.take(1).subscribe { loginStateChanged(dialogView, this@whenAttached, it) }

                with(dialogView.frequency_select_container) { beInvisible() }

                with(dialogView.reporter_frequency_spinner) {
                    // The spinner lists every Frequency value, in declaration order.
                    adapter = SpinAdapter(context, Frequency.values().toList(), FrequencyFactoryProvider)
                }
            }

        }
    } else {
        noFilterParameterDialog()
    }
}

/**
 * Turning push on triggers a notification permission check, and turning it off does nothing.
 */
private fun pushSwitchChanged(dialogView: View, compoundButton: CompoundButton, shouldShow: Boolean) {
    if (shouldShow) {
        dialogView.activity.checkNotificationsPermission()
    }
}

/**
 * A null state or one without a value leaves the field untouched. Otherwise a previously saved
 * email wins, and only without one is the email derived from the login type: for LoginType.Azet
 * the session email with a fixed domain suffix, the Facebook mail or an empty string, and an empty
 * string when unauthorized.
 */
private fun loginStateChanged(dialogView: View, view: View, loginState: State<PropError, LoginType>?) {
    loginState?.getValueOrNull<LoginType>()?.let { type ->
        dialogView.reporter_edittext_email.content = view.io.loadReportersEmail() ?: when (type) {
            is LoginType.Azet -> type.session.email + "@azet.sk"
            is LoginType.Facebook -> type.user.mail ?: ""
            is LoginType.Unauthorized -> ""
        }
    }
}

/**
 * Returns null when there is no "location" entry or its valID is empty; otherwise it returns the
 * database query for that ID. A "location" entry of another FilterItem type makes the cast throw.
 */
fun View.getLocationListID(filter: Map<String, FilterItem>): Observable<List<ParameterValues.Model>>? {
    return (filter["location"] as FilterItem.Location?)?.valID?.takeIf { it.isNotEmpty() }?.let {
        ParameterValues.selectValueWithID(io.db, it)
    }
}
