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
    override fun invoke(view: View, bind: BindFunction) {
        // seller adverts are requested only for the first loaded detail
        val sellerAdvertsRequested = Ref.BooleanRef()

        view.activity.transparentStatusBar()

        // Resets mainCategoryModel to null before any of the binds below subscribe to it.
        mainCategoryModel.onNext(null)
        val mainCategory = PublishSubject.create<Categories.Model>()
        // When the intent or its extra is absent, finishActivityIfNull receives the activity and
        // an empty fallback id.
        val detailId = AdvertisementId(view.activity.intent?.getStringExtra(Const.INTENT_DETAIL_ID).finishActivityIfNull(view.activity, "")!!)

        view.send(AppEvent.LoadDetail(detailId))

        val lastAdvertIds = view.io.loadLastVisitedIdsCall()
        // Last visited adverts are requested only when loadLastVisitedIdsCall returns non-null.
        lastAdvertIds?.let { view.send(AppEvent.LoadLastAdverts(it, view.activity.imageDimensions)) }
        view.io.saveOpenedDetailId(detailId)
        view.findViewById<CollapsingToolbarLayout>(R.id.collapsing).title = ""

        bind(imagePosition.distinctUntilChanged()) { position ->
            view.activity.logAnalytics(
                    category = "detail-galeria",
                    action = "posun",
                    label = "${position + 1}")
        }
        // The gallery follows the position the preview screen ends on.
        bind(imagePosition, GalleryPageHandler(view))
        // skip(1) drops the current session value. Only a later session change reloads the same
        // detail.
        bind(view.state.distinctSession.skip(1).filterNotNull(), LoadDetailHandler(view, detailId))
        bind(view.state.advertDetail(detailId), DetailStateObserver(view, sellerAdvertsRequested, detailId))
        // The category chain of a loaded detail is walked up to its main category.
        bind(view.state.advertDetail(detailId).filterNotNull(), CategorySubjectHandler(view, mainCategory))
        bind(mainCategory, CategoryParentLoader(view, mainCategory))
        bind(mainCategoryModel.distinct(), CategoryViewAnalytics(view))
        bind(view.state.sellerAdvertisements(detailId), SellerAdsStateHandler(view, detailId))

        bind(view.state.addToFav(detailId), AddToFavouritesStateHandler(view, detailId))
        bind(view.state.removeFromFavAll, RemoveFromFavouritesHandler(view))
        bind(view.state.addToFavAll, AddToFavouritesHandler(view))

        bind(view.state.removeFromFav(detailId), RemoveFromFavouritesResultHandler(view, detailId))
        bind(view.state.advertNotifications(detailId), AdvertPushNotifHandler(view, detailId))

        bind(view.state.lastAdvertisements, LastVisitedAdsHandler(view, detailId))
    }
}
