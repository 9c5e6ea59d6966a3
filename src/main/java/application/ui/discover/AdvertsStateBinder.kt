/*
 * Renders the advertisements state into the discover list and its pull-to-refresh control. A value
 * builds typed advert items, adds a banner after each banner position and appends a load-more item
 * when more can load. A failed refresh then swaps that list for a small error item. An error state
 * shows the error item and a snackbar, and rewires refresh to a full load. Loading shows a
 * placeholder only over an empty or error list.
 */
package application.ui.discover

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import api.PropError
import app.AppEvent
import application.send
import common.extensions.activity
import common.extensions.handleAndResolveError
import common.extensions.imageDimensions
import common.extensions.showInfoSnackBar
import common.support.ListItem
import common.support.RecyclerListView
import functional.State
import functional.Update
import model.advertisements.AdvertisementsWrapper
import sk.azet.nehnutelnosti.R

internal class AdvertsStateBinder(private val view: View) : (State<out PropError, AdvertisementsWrapper>?) -> Unit {
    override fun invoke(state: State<out PropError, AdvertisementsWrapper>?) {

        when (state) {
            is State.Value -> {
                // While data is shown, pulling to refresh sends a refresh of the current adverts
                // instead of a full load.
                view.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { view.send(AppEvent.RefreshAdverts(view.activity.imageDimensions)) }

                val advertisements = state.value.advertisements

                // A save-search banner follows the adverts at the banner positions
                view.findViewById<RecyclerListView>(R.id.discover_items).show(
                        emptyList<ListItem>() +
                                if (advertisements.advertisements.isEmpty())
                                    emptyItem()
                                else
                                    advertisements.advertisements
                                            .mapIndexed { index, advert ->

                                                val type = when {
                                                    // Banner positions come from the total count and are
                                                    // checked first, so a banner position is never
                                                    // HIGHLIGHTED.
                                                    positionOfSavedBanners(advertisements.count).any { index == it } -> AdvertItemType.REPORTER
                                                    // HIGHLIGHTED looks at the next advert's highlight
                                                    // photos, not this one's, and the last advert has no
                                                    // next, so it falls to NORMAL. With three adverts,
                                                    // index 1 is HIGHLIGHTED if advert 2 has highlight
                                                    // photos.
                                                    advertisements.advertisements.getOrNull(index + 1)?.highlightPhotos?.isNotEmpty() == true -> AdvertItemType.HIGHLIGHTED
                                                    else -> AdvertItemType.NORMAL
                                                }
                                                advertItem(advert, type)
                                            }
                                            .mapIndexed { index, advertItem ->

                                                if (positionOfSavedBanners(state.value.advertisements.count).any { index == it })
                                                    // Indices still match advert indices because the
                                                    // first mapping keeps one item per advert, and the
                                                    // banner reuses the same next-advert highlight flag.
                                                    listOf(advertItem, saveReporter(advertisements.advertisements.getOrNull(index + 1)?.highlightPhotos?.isNotEmpty() == true))
                                                else
                                                    listOf(advertItem)
                                            }.flatten() +
                                            if (state.value.advertisements.canLoadMore) listOf(loadMore(state.value)) else emptyList()
                )

                view.setupCountLabel(advertisements)

                when (val refresh = state.value.refresh) {
                    is Update.Error -> {
                        view.hideCountLabel()
                        // A failed refresh replaces the list just shown with one error item whose
                        // retry sends a full LoadAdverts.
                        view.findViewById<RecyclerListView>(R.id.discover_items).show(listOf(showSmallErrorState(refresh.value, AppEvent.LoadAdverts(view.activity.imageDimensions))))
                        with(view.context) { refresh.value?.let { handleAndResolveError(it) } }
                    }
                    else -> {}
                }

                // The spinner turns only while a refresh is Running.
                view.findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(state.value.refresh is Update.Running)
            }
            is State.Error -> {
                view.hideCountLabel()
                // After an error, pulling to refresh sends a full load rather than a refresh.
                view.findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { view.send(AppEvent.LoadAdverts(view.activity.imageDimensions)) }
                view.findViewById<SwipeRefreshLayout>(R.id.refresh).setRefreshing(false)
                view.findViewById<RecyclerListView>(R.id.discover_items).show(listOf(showSmallErrorState(state.value, AppEvent.LoadAdverts(view.activity.imageDimensions))))

                with(view.context) { view.activity.findViewById<CoordinatorLayout>(R.id.home_layout).showInfoSnackBar(handleAndResolveError(state.value)) }
            }
            // The loading placeholder replaces only an empty list or the error item
            is State.Loading -> if ((view.findViewById<RecyclerListView>(R.id.discover_items).adapter?.itemCount != 0) && (view.findViewById<RecyclerListView>(R.id.discover_items).getChildAt(0)?.tag != ERROR_TAG)) {
                // A list with items and no error item first is left untouched, so a reload keeps
                // adverts already shown.
                return
            } else {
                view.findViewById<RecyclerListView>(R.id.discover_items).show(loadingAdvertItem())
                view.hideCountLabel()
            }
            else -> {}
        }
    }
}
