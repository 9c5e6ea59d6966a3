package app

import api.PropError
import functional.Either
import kotlin.Pair
import model.FirebaseToken
import model.UpdateState
import model.advertisements.AdvertisementId
import model.advertisements.AdvertisementNotifications
import notification.RenewNotification

/**
 * Sealed, so every event is declared here and a when over AppEvent can be exhaustive without an
 * else branch.
 */
sealed class AppEvent {

    data class AdvertPushNotif(val advertId: AdvertisementId,
                               val isOnNotifications: Boolean): AppEvent()
    /**
     * Keeps the triggering event in init and the outcome as Either: a PropError on failure,
     * otherwise the AdvertisementNotifications.
     */
    data class ObservAdvertPushNotif(val init: AppEvent,
                                     val isOnNotifications: Boolean,
                                     val advertId: AdvertisementId,
                                     val result: Either<PropError, AdvertisementNotifications>): AppEvent(){
    }
    data class CleanAdvertPushNotif(val advertId: AdvertisementId): AppEvent()
    data class ModifyAdvertPushNotif(val advertId: AdvertisementId): AppEvent()
    object RenewNotificationToken : AppEvent()
    data class ObservRenewhNotificationToken(val init: AppEvent,
                                             val token: FirebaseToken,
                                             val result: Either<PropError, RenewNotification>): AppEvent()

    /**
     * Update the reporters badge count.
     */
    data class UpdateReportersBadges(val count: Int): AppEvent()

    /**
     * Reset the reporters badges.
     */
    object ResetReportersBadges: AppEvent()

    /**
     * Wraps any AppEvent, including another wrapper, to hold it until login.
     */
    data class AddToFavouriteAfterLogin(val event: AppEvent): AppEvent()
    object CleanAddToFavouriteAfterLogin: AppEvent()

    /**
     * Remove advert detail from cache.
     */
    data class RemoveDetailFromCache(val advertId: AdvertisementId): AppEvent()
    
    /**
     * The URL is nullable, so handlers must cope with a redirect error that has no target.
     */
    data class RedirectError(val redirectUrl: String?): AppEvent()
    
    /**
     * User has canceled an account.
     */
    object CanceledAccountError: AppEvent()
    
    /**
     * Canceled account error has been handled.
     */
    object CanceledAccountErrorHandled: AppEvent()


    // update

    data class UpdateStateFetched constructor(val updateState: UpdateState): AppEvent()
    data class SendFeedback constructor(val subject: String): AppEvent()
    object OpenStore: AppEvent()

    data class FeedbackReminder(val feedback: Pair<Int, Long>): AppEvent()
}
