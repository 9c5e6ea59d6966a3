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
import common.filterNotNull
import common.rx.BindFunction
import com.google.android.material.appbar.CollapsingToolbarLayout
import database.Categories
import kotlin.jvm.internal.Ref
import model.advertisements.AdvertisementId
import rx.subjects.PublishSubject
import sk.azet.nehnutelnosti.R

/**
 * Wires the detail screen once attached. It requests the detail and last visited adverts, then
 * binds each state stream to its handler.
 */
object DetailWhenAttachedAction : (View, BindFunction) -> Unit {
    override fun invoke(thisDetailView: View, bind: BindFunction) {
        // seller adverts are requested only for the first loaded detail
        val sellerAdvertsRequested = Ref.BooleanRef()

        thisDetailView.activity.transparentStatusBar()

        // Resets mainCategoryModel to null before any of the binds below subscribe to it.
        mainCategoryModel.onNext(null)
        val mainCategory = PublishSubject.create<Categories.Model>()
        // When the intent or its extra is absent, finishActivityIfNull receives the activity and
        // an empty fallback id.
        val detailId = AdvertisementId(thisDetailView.activity.intent?.getStringExtra(Const.INTENT_DETAIL_ID).finishActivityIfNull(thisDetailView.activity, "")!!)

        thisDetailView.send(AppEvent.LoadDetail(detailId))

        val lastAdvertIds = thisDetailView.io.loadLastVisitedIdsCall()
        // Last visited adverts are requested only when loadLastVisitedIdsCall returns non-null.
        lastAdvertIds?.let { thisDetailView.send(AppEvent.LoadLastAdverts(it, thisDetailView.activity.imageDimensions)) }
        thisDetailView.io.saveOpenedDetailId(detailId)
        thisDetailView.findViewById<CollapsingToolbarLayout>(R.id.collapsing).title = ""

        bind(imagePosition.distinctUntilChanged()) { position ->
            thisDetailView.activity.logAnalytics(
                    category = "detail-galeria",
                    action = "posun",
                    label = "${position + 1}")
        }
        // The gallery follows the position the preview screen ends on.
        bind(imagePosition, GalleryPageHandler(thisDetailView))
        // skip(1) drops the current session value. Only a later session change reloads the same
        // detail.
        bind(thisDetailView.state.distinctSession.skip(1).filterNotNull(), LoadDetailHandler(thisDetailView, detailId))
        bind(thisDetailView.state.advertDetail(detailId), DetailStateObserver(thisDetailView, sellerAdvertsRequested, detailId))
        // The category chain of a loaded detail is walked up to its main category.
        bind(thisDetailView.state.advertDetail(detailId).filterNotNull(), CategorySubjectHandler(thisDetailView, mainCategory))
        bind(mainCategory, CategoryParentLoader(thisDetailView, mainCategory))
        bind(mainCategoryModel.distinct(), CategoryViewAnalytics(thisDetailView))
        bind(thisDetailView.state.sellerAdvertisements(detailId), SellerAdsStateHandler(thisDetailView, detailId))

        bind(thisDetailView.state.addToFav(detailId), AddToFavouritesStateHandler(thisDetailView, detailId))
        bind(thisDetailView.state.removeFromFavAll, RemoveFromFavouritesHandler(thisDetailView))
        bind(thisDetailView.state.addToFavAll, AddToFavouritesHandler(thisDetailView))

        bind(thisDetailView.state.removeFromFav(detailId), RemoveFromFavouritesResultHandler(thisDetailView, detailId))
        bind(thisDetailView.state.advertNotifications(detailId), AdvertPushNotifHandler(thisDetailView, detailId))

        bind(thisDetailView.state.lastAdvertisements, LastVisitedAdsHandler(thisDetailView, detailId))
    }
}
