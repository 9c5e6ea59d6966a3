/*
 * Shows every advert of one seller in a refreshable list. startSellerAllActivityWithHash puts the
 * seller hash, the seller name and the calling advert id into the intent. When the view attaches,
 * sellerAdsAll reads them back, binds the state streams and then sends the first load. Each
 * seller-advert state is turned into list items: advert cards, a load-more row that asks for the
 * next page when it is bound, or empty, loading and error items. setupCountLabelSeller and
 * hideSellerCountLabel share the recycler's scroll listeners and the count label, and both clear
 * the listeners before changing them.
 */
package application.ui.sellerads

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import api.PropError
import app.AppEvent
import application.send
import application.state
import application.ui.detail.startDetailAdvertisements
import application.ui.discover.AdvertItemType
import application.ui.discover.ERROR_TAG
import application.ui.discover.countLabelText
import application.ui.discover.favouriteLoginDialog
import application.ui.discover.showSmallErrorState
import com.google.android.material.snackbar.Snackbar
import common.extensions.activity
import common.extensions.beGone
import common.extensions.beVisibleIf
import common.extensions.fadeIn
import common.extensions.fadeOut
import common.extensions.imageDimensions
import common.extensions.handleAndResolveError
import common.extensions.load
import common.extensions.loadFit
import common.extensions.loadingEffect
import common.extensions.logAnalytics
import common.extensions.px
import common.extensions.putMapEntry
import common.extensions.RatioImageView
import common.extensions.showHeaderDate
import common.extensions.showInfoSnackBar
import common.extensions.string
import common.extensions.toHtml
import common.rx.whenAttached
import common.support.ListItem
import common.support.RecyclerListView
import common.support.showAs
import functional.State
import functional.Update
import functional.valueOrNull
import login.LoginType
import model.ImageDimensions
import model.advertisements.Advert
import model.advertisements.AdvertisementId
import model.advertisements.Advertisements
import model.advertisements.AdvertisementsWrapper
import model.advertisements.Countable
import sk.azet.nehnutelnosti.R

/**
 * Intent extra keys. The same constants are used to write the extras and to read them back in
 * sellerAdsAll, so the two sides stay matched.
 */
val sellerHash = "sk.azet.nehnutelnsoti.actual.seller.hash"
val sellerNameExtra = "sk.azet.nehnutelnsoti.actual.seller.name"
val invokerAdIdExtra = "sk.azet.nehnutelnsoti.actual.seller.ivokerAdIdExtra"

fun Context.startSellerAllActivityWithHash(id: String, hash: String, sellerName: String) {
    startActivity(Intent(this, SellerAdsAllActivity::class.java).apply {
        // Each key/value pair is passed to putMapEntry on the intent. The id argument becomes the
        // invoker advert id extra.
        mapOf(sellerHash to hash, sellerNameExtra to sellerName, invokerAdIdExtra to id).forEach { putMapEntry(it) }
    })
}

/**
 * hash and invokerAdIdExtra must be present in the intent, or the !! throws on attach. The seller
 * name may be null, leaving the toolbar without a title.
 */
fun View.sellerAdsAll() = whenAttached { bind ->
    val hash: String = activity.intent.getStringExtra(sellerHash)!!
    val sellerName: String? = activity.intent.getStringExtra(sellerNameExtra)
    val id = AdvertisementId(activity.intent.getStringExtra(invokerAdIdExtra)!!)
    findViewById<Toolbar>(R.id.toolbar).title = sellerName
    findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ContextCompat.getColor(this.context, R.color.white))
    // Value, Error and Loading each rebuild the list. Any other state leaves the screen unchanged.
    bind(state.sellerAdvertisements) {
        if (it is State.Value) {

            // The listener is set again on every value emission. With data on screen, a
            // pull-to-refresh sends RefreshSellerAdverts. The error branch below sets it to
            // LoadSellerAdverts instead.
            findViewById<SwipeRefreshLayout>(R.id.seller_all_refresh).setOnRefreshListener {
                send(AppEvent.RefreshSellerAdverts(hash, activity.imageDimensions))
            }
            val advertisements: Advertisements = it.value.advertisements
            findViewById<RecyclerListView>(R.id.seller_all_recycler).show(if (advertisements.advertisements.isEmpty()) {
                emptyItem()
            } else {
                // An advert's item type depends on the next advert, not on itself. For example, [A
                // without highlights, B with highlights] gives A HIGHLIGHTED. B is last, so
                // getOrNull returns null, the check falls back to false and B gets NORMAL.
                val items = advertisements.advertisements.let {
                    it.mapIndexed { i, item ->
                        val nextItemType = it.getOrNull(i + 1)?.highlightPhotos?.isNotEmpty() ?: false
                        advertItem(item, if (nextItemType) AdvertItemType.HIGHLIGHTED else AdvertItemType.NORMAL)
                    }.map { listOf(it) }.flatten()
                }
                // The load-more row is added only while canLoadMore is true. Binding that row is
                // what starts the next page request.
                items + when (it.value.advertisements.canLoadMore) {
                    true -> listOf(loadMore(id, it.value, hash, activity.imageDimensions))
                    false -> emptyList()
                }
            })
            // The count label is set up before the refresh result is checked, so a refresh error
            // below hides it again.
            setupCountLabelSeller(advertisements)
            val refresh = it.value.refresh
            when (refresh) {
                is Update.Error -> {
                    hideSellerCountLabel()
                    findViewById<RecyclerListView>(R.id.seller_all_recycler).show(listOf(showSmallErrorState(refresh.value, AppEvent.LoadSellerAdverts(hash, activity.imageDimensions))))
                    refresh.value?.let { context.handleAndResolveError(it) }
                }
                else -> {}
            }
            // The spinner follows the refresh update and stops for Error and for any other
            // non-running state.
            findViewById<SwipeRefreshLayout>(R.id.seller_all_refresh).isRefreshing = refresh is Update.Running
        } else if (it is State.Error) {
            hideSellerCountLabel()

            findViewById<SwipeRefreshLayout>(R.id.seller_all_refresh).setOnRefreshListener {
                send(AppEvent.LoadSellerAdverts(hash, activity.imageDimensions))
            }

            findViewById<SwipeRefreshLayout>(R.id.seller_all_refresh).isRefreshing = false
            findViewById<RecyclerListView>(R.id.seller_all_recycler).show(listOf(showSmallErrorState(it.value, AppEvent.LoadSellerAdverts(hash, activity.imageDimensions))))
            // handleAndResolveError returns the text shown in the snackbar.
            activity.findViewById<CoordinatorLayout>(R.id.seller_all_linear_layout).showInfoSnackBar(context.handleAndResolveError(it.value))
        } else if (it is State.Loading) {
            //loading state, shown only over an empty list or an error item
            val recycler = findViewById<RecyclerListView>(R.id.seller_all_recycler)
            // If the adapter is null, the null count does not equal 0. If there is no first child,
            // its tag is null. In either case no loading item replaces the list.
            if (recycler.adapter?.itemCount == 0 || recycler.getChildAt(0)?.tag == ERROR_TAG) {
                recycler.show(loadingAdvertItem())
                hideSellerCountLabel()
            }
        }
    }

    // skip(1) drops the first emission, so only a later session change closes this screen.
    bind(state.distinctSession.skip(1)) {
        activity.finish()
    }

    bind(state.removeFromFavAll) {
        // Failed and successful removals are handled separately. Both sets of keys are sent back
        // for cleaning, so each result is reported only once.
        val map = it.filterValues { it is State.Error }.takeIf { it.isNotEmpty() }
        if (map != null) {
            // The filter above keeps only State.Error entries, so this cast holds.
            val errors = map.values.map { it as State.Error<PropError> }
            errors.forEach { context.handleAndResolveError(it.value) }
            // Every error is resolved, but only the first one's message is shown, so that first
            // error is resolved twice.
            findViewById<CoordinatorLayout>(R.id.seller_all_linear_layout).showInfoSnackBar(context.handleAndResolveError(errors.first().value))
            send(AppEvent.CleanRemoveFromFav(map.keys.toList()))
        }
        // A successful removal is cleaned silently, with no snackbar, unlike a successful add
        // below.
        val succeeded = it.filterValues { it is State.Value }.takeIf { it.isNotEmpty() }
        succeeded?.let {
            send(AppEvent.CleanRemoveFromFav(succeeded.keys.toList()))
        }
    }

    bind(state.addToFavAll) {
        val map = it.filterValues { it is State.Error }.takeIf { it.isNotEmpty() }
        if (map != null) {
            val errors = map.values.map { it as State.Error<PropError> }
            errors.forEach { context.handleAndResolveError(it.value) }
            findViewById<CoordinatorLayout>(R.id.seller_all_linear_layout).showInfoSnackBar(context.handleAndResolveError(errors.first().value))
            send(AppEvent.CleanAddToFav(map.keys.toList()))
        }
        val succeeded = it.filterValues { it is State.Value }.takeIf { it.isNotEmpty() }
        succeeded?.let {
            send(AppEvent.CleanAddToFav(succeeded.keys.toList()))
            // One snackbar is shown however many adds succeeded in this emission.
            activity.findViewById<CoordinatorLayout>(R.id.seller_all_linear_layout).showInfoSnackBar(string(R.string.advert_add_to_fav))
        }
    }

    // The first load is sent after all bindings are in place, so its state changes reach
    // subscribers that already exist.
    send(AppEvent.LoadSellerAdverts(hash, activity.imageDimensions))
}

/**
 * Clearing the scroll listeners keeps setupCountLabelSeller's listener from fading the hidden
 * label back in.
 */
fun View.hideSellerCountLabel() {
    this.findViewById<RecyclerListView>(R.id.seller_all_recycler).clearOnScrollListeners()
    this.findViewById<TextView>(R.id.seller_all_results_textview_count).beGone()
}

private fun loadingAdvertItem(): List<ListItem> = listOf(showAs(R.layout.advert_item_empty) {
    findViewById<FrameLayout>(R.id.advert_empty_container).loadingEffect()
})

private fun emptyItem() = listOf(showAs(R.layout.adverts_empty) {

})

/**
 * Runs each time the row is bound. In NotRunning it requests the next page. In Error it offers a
 * retry snackbar. Running and any other state only show the loading effect.
 */
fun loadMore(id: AdvertisementId, adverts: AdvertisementsWrapper, hash: String, dimensions: ImageDimensions): ListItem {
    return showAs(R.layout.advert_load_more) {
        loadingEffect()
        val loadingMore = adverts.loadingMore
        when (loadingMore) {
            is Update.NotRunning -> {
                send(AppEvent.LoadMoreSellerAdverts(hash, dimensions))
            }
            is Update.Error -> {
                // An Error whose value is null returns early and shows nothing.
                val message = context.handleAndResolveError(loadingMore.value ?: return@showAs)
                val retry = string(R.string.retry)
                val group: ViewGroup = activity.findViewById<CoordinatorLayout>(R.id.seller_all_linear_layout)
                // The indefinite snackbar is shown only while the activity is at least RESUMED.
                if (group.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    Snackbar.make(group, message, Snackbar.LENGTH_INDEFINITE) //infinite
                            .setAction(retry) {
                                send(AppEvent.LoadMoreSellerAdverts(hash, dimensions))
                            }
                            .show()
                }
            }
            else -> {}
        }

    }
}

fun advertItem(advert: Advert, itemType: AdvertItemType): ListItem = showAs(R.layout.advert_item) {
    findViewById<RatioImageView>(R.id.preview_image).loadFit(advert.photo?.toString())

    // The new badge is always hidden on this screen.
    findViewById<ImageView>(R.id.advert_isnew).beGone()

    findViewById<TextView>(R.id.price).text = advert.price.toHtml().capitalize()

    // The price-per-meter view is visible only when the first priceText entry exists and is not
    // blank. An empty list hides it.
    findViewById<TextView>(R.id.price_per_meter).beVisibleIf(advert.priceText.firstOrNull()?.isBlank() == false)
    findViewById<TextView>(R.id.price_per_meter).text = advert.priceText.firstOrNull()?.toHtml()

    findViewById<TextView>(R.id.title).text = advert.title.toHtml()

    // Blank parts are dropped and the rest are joined with the default ", " separator. Street
    // "Main" with a blank location gives "Main".
    findViewById<TextView>(R.id.location).text = listOf(advert.street, advert.location).filter { it.isNotBlank() }.joinToString().toHtml()

    findViewById<RatioImageView>(R.id.preview_image).apply {
        val layoutParams = this.layoutParams

        val point = Point()
        this@showAs.activity.windowManager.defaultDisplay.getSize(point)

        // The preview height is the screen width minus px(32), scaled to 9/16 with integer
        // division. A width of 1080 with px(32) = 84 gives 996 * 9 / 16 = 560.
        layoutParams.height = (point.x - this@showAs.px(32)) * 9 / 16

        setLayoutParams(layoutParams)
    }

    findViewById<TextView>(R.id.advert_date).text = advert.date.showHeaderDate(context)

    findViewById<CardView>(R.id.advert_top_cart).beVisibleIf(advert.top)
    findViewById<CardView>(R.id.advert_premium_cart).beVisibleIf(advert.premium)
    findViewById<ImageView>(R.id.owner_promo).beVisibleIf(advert.isPrivatePromo)

    findViewById<CardView>(R.id.advert_item__video_count).beVisibleIf(advert.videosCount != 0)
    findViewById<TextView>(R.id.advert_item__video_count_tv).text = advert.videosCount.toString()

    findViewById<CardView>(R.id.advert_discount_cart).beVisibleIf(advert.discountPercent != 0)
    // The discount text is set even when its card is hidden for 0.
    findViewById<TextView>(R.id.advert_discount).text = "-${advert.discountPercent}%"

    findViewById<CardView>(R.id.photo_preview).beVisibleIf(advert.photosCount != 0)
    findViewById<TextView>(R.id.advert_item__photo_count_tv).text = advert.photosCount.toString()

    findViewById<LinearLayout>(R.id.highlighted_images).beVisibleIf(advert.highlightPhotos.isNotEmpty())
    // The three slots are cleared first, so a reused view keeps no images from an earlier advert.
    // Only the first three highlight photos are loaded.
    findViewById<ImageView>(R.id.highlighted_image_1).setImageResource(android.R.color.transparent)
    findViewById<ImageView>(R.id.highlighted_image_2).setImageResource(android.R.color.transparent)
    findViewById<ImageView>(R.id.highlighted_image_3).setImageResource(android.R.color.transparent)
    advert.highlightPhotos.getOrNull(0)?.let { i: String -> findViewById<ImageView>(R.id.highlighted_image_1).load(i) }
    advert.highlightPhotos.getOrNull(1)?.let { i: String -> findViewById<ImageView>(R.id.highlighted_image_2).load(i) }
    advert.highlightPhotos.getOrNull(2)?.let { i: String -> findViewById<ImageView>(R.id.highlighted_image_3).load(i) }

    findViewById<ImageView>(R.id.favorite).setImageResource(if (advert.hasObserver) R.drawable.ic_like_filled else R.drawable.ic_like_outline)

    findViewById<ImageView>(R.id.favorite).setOnClickListener {
        // take(1) reads the current session once per click. A null or non-value session does
        // nothing.
        state.session.take(1).subscribe {
            it?.valueOrNull?.let {
                // Unauthorized users get the login dialog instead of a favourite request. The
                // callback logs the add event.
                if (it is LoginType.Unauthorized) {
                    favouriteLoginDialog(advert.id) {
                        activity.logAnalytics("detail", "pridat-do-oblubenych-vsetky-IP", advert.title)
                    }
                } else if (advert.hasObserver) {
                    activity.logAnalytics("detail", "zrusit-oblubene-vsetky-IP", advert.title)
                    send(AppEvent.RemoveFromFav(advert.id))
                } else {
                    activity.logAnalytics("detail", "pridat-do-oblubenych-vsetky-IP", advert.title)
                    send(AppEvent.AddToFav(advert.id))
                }
            }
        }
    }

    // Clicking anywhere on the card opens the detail screen for this advert.
    setOnClickListener {
        activity.logAnalytics("detail", "vsetky-detail-inzeraty-predajcu", "klik")
        it.context.startDetailAdvertisements(advert.id)
    }
}

/**
 * Existing listeners are cleared first, so repeated state emissions do not add more listeners each
 * time.
 */
fun View.setupCountLabelSeller(advertisements: Countable) {
    this.findViewById<RecyclerListView>(R.id.seller_all_recycler).clearOnScrollListeners()
    this.findViewById<RecyclerListView>(R.id.seller_all_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // On every scroll the label text is recomputed from the count and the recycler's
            // current position.
            findViewById<TextView>(R.id.seller_all_results_textview_count).text = this@setupCountLabelSeller.countLabelText(advertisements, recyclerView, false)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // With no results the label fades out. Otherwise it fades in when the first item is
            // fully visible, fades out when scrolling stops elsewhere, and fades in while dragging
            // or settling.
            if (advertisements.count <= 0) {
                findViewById<TextView>(R.id.seller_all_results_textview_count).fadeOut()
            } else {
                if ((recyclerView.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() == 0) {
                    findViewById<TextView>(R.id.seller_all_results_textview_count).fadeIn()
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    findViewById<TextView>(R.id.seller_all_results_textview_count).fadeOut()
                } else {
                    findViewById<TextView>(R.id.seller_all_results_textview_count).fadeIn()
                }
            }
        }

    })

    // The text and visibility are set right away, so the label is correct before any scroll event
    // happens.
    findViewById<TextView>(R.id.seller_all_results_textview_count).text = this@setupCountLabelSeller.countLabelText(advertisements, findViewById<RecyclerListView>(R.id.seller_all_recycler), false)
    findViewById<TextView>(R.id.seller_all_results_textview_count).beVisibleIf(advertisements.count > 0)
}
