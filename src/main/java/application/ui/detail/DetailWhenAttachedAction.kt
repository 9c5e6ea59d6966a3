package application.ui.detail

import android.view.View
import app.AppEvent
import application.io
import application.send
import application.state
import common.extensions.activity
import common.extensions.finishActivityIfNull
import common.extensions.imageDimensions
import common.extensions.logAnalytics
import common.extensions.transparentStatusBar
import common.rx.BindFunction
import com.google.android.material.appbar.CollapsingToolbarLayout
import database.Categories
import functional.State
import model.advertisements.AdvertisementId
import rx.subjects.PublishSubject
import sk.azet.nehnutelnosti.R

/**
 * Wires the detail screen once attached. It requests the detail and last visited adverts, then
 * binds each state stream to its view update.
 */
object DetailWhenAttachedAction : (View, BindFunction) -> Unit {
    override fun invoke(thisDetailView: View, bind: BindFunction) {
        // related adverts are requested only for the first loaded detail
        var relatedAdvertsRequested = false

        thisDetailView.activity.transparentStatusBar()

        // Resets mainCategoryModel to null before any of the binds below subscribe to it.
        mainCategoryModel.onNext(null)
        val mainCategory = PublishSubject.create<Categories.Model?>()
        // When the intent or its extra is absent, finishActivityIfNull receives the activity and
        // an empty fallback id.
        val detailId = AdvertisementId(thisDetailView.activity.intent?.getStringExtra("sk.azet.nehnutelnosti.detail_id").finishActivityIfNull(thisDetailView.activity, ""))

        send(thisDetailView, AppEvent.LoadDetail(detailId))

        val lastAdvertIds = thisDetailView.io.loadLastVisitedIdsCall()
        // Last visited adverts are requested only when loadLastVisitedIdsCall returns non-null.
        lastAdvertIds?.let { send(thisDetailView, AppEvent.LoadLastAdverts(it, thisDetailView.activity.imageDimensions)) }
        thisDetailView.io.saveOpenedDetailId(detailId)
        thisDetailView.findViewById<CollapsingToolbarLayout>(R.id.collapsing).title = ""

        bind(imagePosition.distinctUntilChanged()) { position ->
            thisDetailView.activity.logAnalytics(
                    category = "detail-galeria",
                    action = "posun",
                    label = "${position + 1}")
        }
        // skip(1) drops the current session value. Only a later session change clears the memory
        // cache and reloads the same detail.
        bind(thisDetailView.state.distinctSession.skip(1)) { session ->
            clearMemoryCache(thisDetailView.context)
            send(thisDetailView, AppEvent.LoadDetail(detailId))
        }
        // distinctUntilChanged keeps equal repeated states from rebuilding the toolbar and
        // container.
        bind(thisDetailView.state.advertDetail(detailId).distinctUntilChanged()) { state ->
            thisDetailView.initToolbar(mainCategory, state)
            thisDetailView.initDetailContainer(mainCategory, state)
            // The action box needs a loaded result, so loading and error states skip it.
            if (state is State.Results)
                thisDetailView.initActionBox(state.result, state)
        }
        // This stream is not made distinct; the relatedAdvertsRequested flag limits it to one
        // request.
        bind(thisDetailView.state.advertDetail(detailId)) { state ->
            if (relatedAdvertsRequested || state !is State.Results) return@bind
            relatedAdvertsRequested = true

            val detail = state.result
            send(thisDetailView, AppEvent.LoadSimilarAdvertisements(detail))
            send(thisDetailView, AppEvent.LoadSellerAdvertisements(detail))
        }
        bind(thisDetailView.state.sellerAdvertisements(detailId)) { state ->
            thisDetailView.showSellerAdverts(state, detailId)
        }
        bind(mainCategoryModel.distinct()) { category ->
            clearMemoryCache(thisDetailView.context)
        }
        bind(mainCategory.distinct()) { category ->
            if (category == null) return@bind
            thisDetailView.fillContacts(mainCategory)
        }

        bind(thisDetailView.state.addToFav(detailId)) { thisDetailView.onAdvertFavouritesSuccess(detailId) }
        bind(thisDetailView.state.removeFromFavAll) { thisDetailView.onAdvertFavouritesRemovedSuccessFromFavouritesFragment() }
        bind(thisDetailView.state.addToFavFavAll) { thisDetailView.onAdvertFavouritesSuccessFromFavouritesFragment() }

        bind(thisDetailView.state.removeFromFav(detailId)) { thisDetailView.onAdvertFavouritesRemovedSuccess(detailId) }
        bind(thisDetailView.state.advertNotifications(detailId)) { thisDetailView.onAdvertNotificationsSuccess(detailId) }

        bind(thisDetailView.state.lastAdvertisements) { state -> thisDetailView.showLastAdverts(state, detailId) }
    }
}
