/*
 * Shows the favourites screen by turning app state streams into list rows, loading placeholders,
 * error and empty states, and sending user actions back as AppEvents. favorites() subscribes to
 * the streams while the view is attached and sends LoadObservers. A favourites value goes through
 * favouriteSuccess, which builds one row per saved advert with showFavourites and may add a
 * loadMore footer. The empty state runs its own attached subscription, which loads a horizontal
 * list of recent adverts built by favouriteItems. Two module-level subjects are shared state: one
 * scrolls the list to the top and the other supplies a category name for analytics.
 */
package application.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import api.PropError
import app.AppEvent
import application.io
import application.state
import application.send
import application.ui.detail.startDetailAdvertisements
import application.ui.discover.EMPTY_TAG
import application.ui.discover.ERROR_TAG
import application.ui.discover.favouriteLoginDialog
import application.ui.discover.getLocationListID
import application.ui.discover.showFullErrorState
import application.ui.reporters.advertHorizontalLoading
import com.google.android.material.snackbar.Snackbar
import common.andNullable
import common.extensions.RatioImageView
import common.extensions.activity
import common.extensions.beGone
import common.extensions.beVisible
import common.extensions.beVisibleIf
import common.extensions.color
import common.extensions.drawable
import common.extensions.content
import common.extensions.imageDimensions
import common.extensions.handleAndResolveError
import common.extensions.loadingEffect
import common.extensions.load
import common.extensions.loadFit
import common.extensions.logAnalytics
import common.extensions.showDeletedAdvertDialog
import common.extensions.showHeaderDate
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.extensions.tintColor
import common.extensions.toHtml
import common.rx.whenAttached
import common.support.HorizontalListView
import common.support.RecyclerListView
import common.support.showAs
import database.Categories
import functional.getValueOrNull
import functional.State
import functional.Update
import http.HttpError
import login.LoginType
import model.advertisements.Advert
import model.advertisements.AdvertisementId
import model.advertisements.FavoriteAdvert
import model.advertisements.Favorites
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import sk.azet.nehnutelnosti.R

/**
 * Each emission scrolls the favourites list back to its first row while favorites() is bound. A
 * PublishSubject does not replay, so an emission made before binding is lost.
 */
val favouritesScrollToTop: PublishSubject<Unit> = PublishSubject.create()

/**
 * Starts as null. favouriteItems reads its current value synchronously as the analytics label and
 * uses the advert title when it is null.
 */
val mainCategoryModel: BehaviorSubject<Categories.Model?> = BehaviorSubject.create(null as Categories.Model?)

fun View.favorites() = whenAttached { bind ->
    val view = this
    val categoryModel: PublishSubject<Categories.Model> = PublishSubject.create()
    val mainCategory: BehaviorSubject<Categories.Model?> = BehaviorSubject.create(null as Categories.Model?)
    // Asks for the favourites list as soon as the view is attached. The observers binding below
    // renders whatever state comes back.
    view.send(AppEvent.LoadObservers)
    view.findViewById<Toolbar>(R.id.favourites_toolbar).setTitle(view.string(R.string.favourites_title))

    bind(favouritesScrollToTop) { view.findViewById<RecyclerListView>(R.id.favourites_items).scrollToPosition(0) }
    // Walks up the category tree. A root (parentID 0) goes to mainCategory, and any other
    // category is swapped for its parent and fed back in. If the parent lookup finds nothing, the
    // walk stops there.
    bind(categoryModel) {
        when (it.parentID) {
            0 -> mainCategory.onNext(it)
            else -> view.io.db.let { db ->
                Categories.getCategoryWithId(db, listOf(it.parentID)).take(1).subscribe {
                    it.firstOrNull()?.let(categoryModel::onNext)
                }
            }
        }
    }

    bind(view.state.observers) {
        when (it) {
            is State.Value -> {
                // The favourites value is rendered first. A failed refresh below can then replace
                // it with the full error view.
                view.favouriteSuccess(it.value)

                // When a value already exists, pull-to-refresh sends RefreshObservers. The Error
                // branch instead wires LoadObservers, because no list was loaded.
                view.findViewById<SwipeRefreshLayout>(R.id.favorites_refresh).setOnRefreshListener { view.send(AppEvent.RefreshObservers) }

                // refresh is the state of a refresh on top of an existing value. If it is
                // Update.Error, the list is swapped for the full error view and the error handler
                // also runs.
                val advertisementsState = it.value.refresh
                if (advertisementsState is Update.Error)
                    view.findViewById<RecyclerListView>(R.id.favourites_items).show(listOf(showFullErrorState(advertisementsState.value, AppEvent.LoadObservers))).also { view.context.handleAndResolveError(advertisementsState.value) }

                // The spinner shows only while the refresh is Update.Running. This also clears it
                // after success or error.
                view.findViewById<SwipeRefreshLayout>(R.id.favorites_refresh).isRefreshing = advertisementsState is Update.Running
            }

            is State.Error -> {
                // After a load error, pulling to refresh retries the initial load rather than a
                // refresh. The spinner is cleared because nothing is running.
                view.findViewById<SwipeRefreshLayout>(R.id.favorites_refresh).setOnRefreshListener { view.send(AppEvent.LoadObservers) }
                view.findViewById<SwipeRefreshLayout>(R.id.favorites_refresh).isRefreshing = false

                view.findViewById<RecyclerListView>(R.id.favourites_items).show(listOf(showFullErrorState(it.value, AppEvent.LoadObservers)))
                view.context.handleAndResolveError(it.value)
            }

            is State.Loading -> {
                // Placeholders replace an empty list, an error state, or the empty state when not refreshing
                if (view.findViewById<RecyclerListView>(R.id.favourites_items).adapter?.itemCount != 0) {
                    // There are three cases. If the first child is the error view, it becomes two
                    // placeholders. If it is the empty view and no refresh is running, it also
                    // becomes two placeholders. Any other content, such as rows already shown,
                    // stays as it is during the load. With no adapter, itemCount is null and
                    // unequal to 0, and there is no first child, so nothing is shown.
                    if (view.findViewById<RecyclerListView>(R.id.favourites_items).getChildAt(0)?.tag != ERROR_TAG) {
                        if (view.findViewById<RecyclerListView>(R.id.favourites_items).getChildAt(0)?.tag == EMPTY_TAG && !view.findViewById<SwipeRefreshLayout>(R.id.favorites_refresh).isRefreshing) {
                            view.findViewById<RecyclerListView>(R.id.favourites_items).show(loadingFavAdvertItem() + loadingFavAdvertItem())
                        }

                        Unit
                    } else view.findViewById<RecyclerListView>(R.id.favourites_items).show(loadingFavAdvertItem() + loadingFavAdvertItem())
                } else view.findViewById<RecyclerListView>(R.id.favourites_items).show(loadingFavAdvertItem() + loadingFavAdvertItem())
            }
        }
    }

    bind(view.state.updateNoteInFav) {
        // The keys are advert ids from note updates, each mapped to its own State. Only entries
        // that ended in State.Error are handled here.
        val error = it.filter { it.value is State.Error }
        if (error.isNotEmpty()) {
            (error.entries.firstOrNull()?.value as? State.Error)?.let {
                // Only the first failure is shown, as a snackbar on the activity's home layout.
                view.activity.findViewById<CoordinatorLayout>(R.id.home_layout).let { coordinatorLayout ->
                    coordinatorLayout.showInfoSnackBar(view.context.handleAndResolveError(it.value))
                }
            }

            // Every failed key is cleared, not just the one shown, so the same errors are not
            // reported again on the next emission.
            view.send(AppEvent.CleanUpdateNoteInFav(error.keys.toList()))
        }
    }

    bind(view.state.session) {
        (it?.getValueOrNull() as? LoginType.Unauthorized)?.let {
            view.findViewById<RecyclerListView>(R.id.favourites_items).show(showEmptyState())
        }

        // Refresh is allowed only for a loaded session that is not Unauthorized. A null, loading
        // or failed session disables it.
        view.findViewById<SwipeRefreshLayout>(R.id.favorites_refresh).isEnabled =
                (it is State.Value && it.value !is LoginType.Unauthorized)
    }
}

/**
 * A non-empty list becomes one showFavourites row per advert. When canLoadMore is true, a loadMore
 * footer is passed to andNullable along with the rows; otherwise null is passed. An empty list
 * shows the empty state.
 */
fun View.favouriteSuccess(favorites: Favorites) {
    findViewById<RecyclerListView>(R.id.favourites_items).show(
            when {
                favorites.advertisements.isNotEmpty() -> {
                    val detailModel = favorites.advertisements.map {
                        showFavourites(it)
                    }

                    detailModel.andNullable(if (favorites.canLoadMore) loadMore(favorites) else null)
                }

                else -> showEmptyState()
            }
    )
}

/**
 * Returns a one-item list whose view is tagged EMPTY_TAG. The Loading branch in favorites() checks
 * that tag to decide whether to swap the view for placeholders.
 */
fun showEmptyState() = listOf(showAs(R.layout.favourite_empty_state) {
    val view = this
    view.tag = EMPTY_TAG

    view.findViewById<TextView>(R.id.favourites_empty_message).let {
        it.setText(SpannableStringBuilder().apply {
            // Two spaces are appended. The span below covers only the last character (length - 1
            // until length), so the second space is drawn as the heart icon and the first keeps a
            // gap after the text.
            append(view.string(R.string.favourites_empty_second_1) + "  ")
            view.context.drawable(R.drawable.ic_like_outline)?.let { icon ->
                icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                // The tint is applied after mutate so it is not shared through the drawable's
                // constant state with other uses of the same icon.
                val icon1 = icon.mutate()
                DrawableCompat.setTint(icon1, view.context.color(R.color.new_color_hint))
                setSpan(ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM), length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            append(" " + view.string(R.string.favourites_empty_second_2))
        }, TextView.BufferType.SPANNABLE)
    }

    // Turns off nested scrolling on the horizontal list inside the empty state.
    view.findViewById<HorizontalListView>(R.id.favourites_last_advertisements_recycler).setNestedScrollingEnabled(false)

    // The empty state view has its own attached subscription, separate from the one in
    // favorites().
    view.whenAttached { bind ->
        bind(view.state.advertisements) {
            when {
                // No advertisements state yet, so a load is requested with the activity's image
                // dimensions.
                it == null -> view.send(AppEvent.LoadAdverts(view.activity.imageDimensions))

                it is State.Value -> {
                    // Builds the location label from the first filter value. Duplicate valIDs are
                    // dropped and names are joined with " • ", so entries (1, A), (1, A), (2, B)
                    // give "A • B". When no list can be resolved, the generic location string is
                    // shown.
                    view.state.filter.take(1).subscribe {
                        view.getLocationListID(it)?.take(1)?.subscribe {
                            view.findViewById<TextView>(R.id.favourites_last_location).text =
                                    it?.distinctBy { it.valID }?.joinToString(" • ") { it.newName }
                                            ?: view.string(R.string.reporters_location)
                        }
                                ?: view.findViewById<TextView>(R.id.favourites_last_location).setText(view.string(R.string.reporters_location))
                    }
                            ?: view.findViewById<TextView>(R.id.favourites_last_location).setText(view.string(R.string.reporters_location))

                    // The recent-adverts section is shown only when there is at least one advert.
                    view.findViewById<LinearLayout>(R.id.favourites_last_advertisements).beVisibleIf(it.value.advertisements.advertisements.isNotEmpty())
                    view.findViewById<HorizontalListView>(R.id.favourites_last_advertisements_recycler).show(it.value.advertisements.advertisements.map(::favouriteItems))
                }

                it is State.Loading -> {
                    view.findViewById<HorizontalListView>(R.id.favourites_last_advertisements_recycler).show(advertHorizontalLoading())
                }

                it is State.Error -> {
                    // Network-unreachable HTTP errors are not shown. Any error that is not
                    // PropError.Http casts to null, so its e is null and it is always shown.
                    if ((it.value as? PropError.Http)?.e !is HttpError.NetworkUnreachable) {
                        view.activity.findViewById<CoordinatorLayout>(R.id.home_layout).let { coordinatorLayout ->
                            coordinatorLayout.showInfoSnackBar(view.context.handleAndResolveError(it.value))
                        }
                    }
                }
            }
        }
    }
})

/**
 * Builds a card for the horizontal recent-adverts list.
 */
fun favouriteItems(detail: Advert) = showAs(R.layout.advert_similar_item) {
    val view = this
    view.findViewById<RatioImageView>(R.id.advert_similar_item_image).load("${detail.photo}")
    view.findViewById<TextView>(R.id.advert_similar_item_price).text = detail.price.toHtml()
    view.findViewById<TextView>(R.id.advert_similar_item_subtext).text = detail.title.toHtml()

    view.findViewById<CardView>(R.id.advert_similar_item_top_card).beVisibleIf(detail.top)
    view.findViewById<CardView>(R.id.advert_similar_item_premium_card).beVisibleIf(detail.premium)

    // The discount text is always set, but its card is visible only when the value is non-zero; 15
    // renders as "-15%".
    view.findViewById<CardView>(R.id.advert_similar_item_discount).beVisibleIf(detail.discountPercent != 0)
    view.findViewById<TextView>(R.id.discount_text).text = "-" + detail.discountPercent + "%"

    // The heart is filled when the advert already has an observer.
    view.findViewById<ImageView>(R.id.advert_similar_like).setImageResource(if (detail.hasObserver) R.drawable.ic_like_filled else R.drawable.ic_like_outline)
    view.findViewById<FrameLayout>(R.id.advert_similar_like_layout).beVisible()

    view.findViewById<FrameLayout>(R.id.advert_similar_like_layout).setOnClickListener {
        // Reads the current session once. An unauthorized user gets the login dialog for this
        // advert and the event is logged. A null session does nothing. Any other session logs the
        // event and sends AddToFav.
        view.state.session.take(1).subscribe {
            when (it?.getValueOrNull()) {
                is LoginType.Unauthorized -> {
                    view.favouriteLoginDialog(detail.id) {}

                    view.activity
                            .logAnalytics("oblubene", "pridat-do-oblubenych",
                                    mainCategoryModel.value?.name ?: detail.title)
                }

                null -> Unit

                else -> {
                    view.activity
                            .logAnalytics("oblubene", "pridat-do-oblubenych",
                                    mainCategoryModel.value?.name ?: detail.title)

                    view.send(AppEvent.AddToFav(detail.id))
                }
            }
        }
    }

    view.setOnClickListener {
        (view.context).startDetailAdvertisements(detail.id)
    }
}

/**
 * Returns a one-element list with a shimmering placeholder row. Callers add two lists together to
 * show two placeholder rows.
 */
fun loadingFavAdvertItem() = listOf(
        showAs(R.layout.advert_item_empty) {
            val view = this
            view.findViewById<FrameLayout>(R.id.advert_empty_container).loadingEffect()
            view.findViewById<CardView>(R.id.advert_empty_note).beVisible()
            view.findViewById<ImageView>(R.id.advert_empty_heart).tintColor(R.color.new_color_red, view.context)
        }
)

/**
 * Builds a row for a saved advert, with the heart always filled and a note area.
 */
fun showFavourites(advert: FavoriteAdvert) = showAs(R.layout.advert_item) {
    val view = this
    view.findViewById<FrameLayout>(R.id.note_layout).beVisible()
    view.findViewById<ImageView>(R.id.advert_isnew).beGone()
    view.findViewById<ImageView>(R.id.preview_image).loadFit(advert.photo?.toString())
    view.findViewById<ImageView>(R.id.favorite).setImageResource(R.drawable.ic_like_filled)
    view.findViewById<TextView>(R.id.advert_date).text = advert.date.showHeaderDate(view.context)

    view.findViewById<CardView>(R.id.advert_top_cart).beVisibleIf(advert.top)
    view.findViewById<CardView>(R.id.advert_premium_cart).beVisibleIf(advert.premium)
    view.findViewById<ImageView>(R.id.owner_promo).beVisibleIf(advert.isPrivatePromo)

    view.findViewById<CardView>(R.id.advert_item__video_count).beVisibleIf(advert.videosCount != 0)
    view.findViewById<CardView>(R.id.advert_discount_cart).beVisibleIf(advert.discountPercent != 0)
    view.findViewById<TextView>(R.id.advert_discount).text = "-" + advert.discountPercent + "%"

    view.findViewById<TextView>(R.id.price).text = advert.price.capitalize().toHtml()
    // The price per meter is visible only when priceText has a first entry that is not blank. An
    // empty list gives null, which is not false, so the view is hidden.
    view.findViewById<TextView>(R.id.price_per_meter).beVisibleIf(advert.priceText.firstOrNull()?.isBlank() == false)
    view.findViewById<TextView>(R.id.price_per_meter).text = advert.priceText.firstOrNull()?.toHtml()
    view.findViewById<TextView>(R.id.title).text = advert.title.toHtml()
    // Blank parts are dropped and the rest are joined with joinToString's default ", ". A blank
    // street with location "X" shows just "X".
    view.findViewById<TextView>(R.id.location).text = listOf(advert.street, advert.location).filter { it.isNotBlank() }.joinToString().toHtml()

    view.findViewById<TextView>(R.id.note_text).text = ""
    view.findViewById<FrameLayout>(R.id.advert_layout).setBackgroundColor(view.color(R.color.white))
    // Inactive adverts are drawn at half opacity. Their note cannot be edited, and tapping them
    // opens the deleted-advert dialog instead of the detail screen.
    view.findViewById<FrameLayout>(R.id.advert_layout).alpha = if (advert.isActive) 1.00f else 0.5f

    // Removing a favourite only sends the event; the list changes when the observers state emits
    // again.
    view.findViewById<ImageView>(R.id.favorite).setOnClickListener {
        view.activity.logAnalytics("oblubene", "zrusit-oblubene", advert.title)
        view.send(AppEvent.RemoveFromFav(advert.id))
    }

    view.findViewById<FrameLayout>(R.id.note_layout).setOnClickListener {
        if (advert.isActive)
            view.noteDialog(advert.id, advert.note)
    }
    view.findViewById<TextView>(R.id.note_text).text = advert.note

    view.findViewById<CardView>(R.id.advert_item__video_count).beVisibleIf(advert.videosCount != 0)
    view.findViewById<TextView>(R.id.advert_item__video_count_tv).text = advert.videosCount.toString()

    view.findViewById<CardView>(R.id.photo_preview).beVisibleIf(advert.photosCount != 0)
    view.findViewById<TextView>(R.id.advert_item__photo_count_tv).text = advert.photosCount.toString()

    view.setOnClickListener {
        if (advert.isActive)
            view.context.startDetailAdvertisements(advert.id)
        else
            view.showDeletedAdvertDialog()
    }
}

/**
 * Binding this footer row is what triggers the next page. When nothing is running it sends
 * LoadMoreObservers. While a load runs it does nothing.
 */
fun loadMore(favorites: Favorites) = showAs(R.layout.advert_load_more) {
    val view = this
    view.loadingEffect()
    val loadingMore = favorites.loadingMore
    when (loadingMore) {
        is Update.NotRunning -> view.send(AppEvent.LoadMoreObservers)
        is Update.Error -> {
            // A failed page load shows an indefinite snackbar with a retry action on the
            // favourites coordinator. The snackbar is shown only if the activity is at least
            // RESUMED.
            view.activity.findViewById<CoordinatorLayout>(R.id.favourite_coordinator).let { coordinatorLayout ->
                view.context.handleAndResolveError(loadingMore.value).let {
                    if (coordinatorLayout.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        Snackbar.make(coordinatorLayout, it, Snackbar.LENGTH_INDEFINITE).apply {
                            setAction(view.string(R.string.retry)) {
                                view.send(AppEvent.LoadMoreObservers)
                            }
                        }.show()
                    }
                }
            }
        }
        else -> {}
    }
}

/**
 * Opens an editable note dialog for one advert. The result returns through state.updateNoteInFav,
 * which favorites() watches for errors.
 */
fun View.noteDialog(advertID: AdvertisementId, note: String?) {
    val layout = View.inflate(context, R.layout.favourite_dialog, null)

    if (note != null) {
        layout.findViewById<EditText>(R.id.favourite_note).content = note
        // Places the cursor after the existing note so typing continues at its end.
        layout.findViewById<EditText>(R.id.favourite_note).setSelection(note.length)
    }

    val title = string(R.string.favourite_note_title)
    val positiveMessage = string(R.string.favourite_note_positive)
    val negativeMessage = string(R.string.favourite_note_negative)

    AlertDialog.Builder(context).apply {
        // Each string is used only when it is non-null, so a missing title or button label leaves
        // that part out.
        title?.let { setTitle(it) }
        setCancelable(true)
        setOnCancelListener { }
        setOnDismissListener { }

        positiveMessage?.let {
            // Sends the field's text as it is when the positive button is pressed; cancelling or
            // the negative button sends nothing.
            setPositiveButton(positiveMessage) { dialog, which ->
                send(AppEvent.UpdateNoteInFav(advertID, layout.findViewById<EditText>(R.id.favourite_note).content))
            }
        }

        negativeMessage?.let { setNegativeButton(negativeMessage) { dialog, which -> } }
        setView(layout)
    }.create().apply {
        // Asks for the soft keyboard to show with the dialog. This is set on the created dialog's
        // window before show().
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }.show()
}
