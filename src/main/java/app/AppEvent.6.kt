package app

import api.PropError
import functional.Either
import login.LoginType
import model.FbUser
import model.WlkState
import model.advertisements.AdvertisementId

/**
 * Sealed, so a when over AppEvent must cover every subclass.
 */
sealed class AppEvent {
    data class Login(val email: String, val password: String) : AppEvent()

    object UnauthorizedLogin : AppEvent()

    data class FacebookLogin(val user: FbUser) : AppEvent()

    data class LoggedIn(val result: Either<PropError, LoginType>) : AppEvent()

    data class LoggedInUnauthorized(val result: Either<PropError, LoginType.Unauthorized>) : AppEvent()

    /**
     * The triggering event is kept as init and carried into TokenRefreshed, so each refresh result
     * stays paired with the event that asked for it.
     */
    data class RefreshToken(val init: AppEvent) : AppEvent()

    data class TokenRefreshed(val init: AppEvent, val result: Either<PropError, LoginType>) : AppEvent()

    object Logout : AppEvent()

    // Fully qualified so it is not confused with the nested Logout event.
    data class ObservLogout(val init: AppEvent, val result: Either<PropError, logout.Logout>) : AppEvent()

    data class LogoutUnauthorized(val init: AppEvent) : AppEvent()

    /**
     * Unlike ObservLogout, init is typed as LogoutUnauthorized, so only that event can lead here.
     */
    data class ObservLogoutUnathorized(val init: LogoutUnauthorized, val result: Either<PropError, logout.Logout>) : AppEvent()

    object CleanLogout: AppEvent()

    data class UpdateWlkState(val state: WlkState): AppEvent()

    object DecrementWlkState: AppEvent()

    data class ModifyAddToFav(val ids: List<AdvertisementId>) : AppEvent()

    data class ModifyRemoveFromFav(val ids: List<AdvertisementId>) : AppEvent()

    data class AddToFav(val advertId: AdvertisementId) : AppEvent()

    data class RemoveFromFav(val advertId: AdvertisementId) : AppEvent()
}
