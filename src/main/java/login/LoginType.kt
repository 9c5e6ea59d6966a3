package login

import api.PropError
import functional.Update
import model.FbUser

/**
 * This is the representation of various login types and their accompanying data.
 * Types:
 * - Unauthorized
 * - Azet
 * - Facebook
 */
sealed class LoginType {

    /**
     * This is the representation of an unauthorized access.
     *
     * @property token          an access token
     * @property refreshToken   state of the token refresh
     */
    data class Unauthorized(
        val token: AccessToken,
        @Transient val refreshToken: Update<PropError> = Update.NotRunning
    ) : LoginType()

    /**
     * This is the representation of an Azet session.
     *
     * @property session         holds information about the session
     * @property refreshToken    state of the session refresh
     */
    data class Azet(
        val session: SessionData,
        @Transient val refreshToken: Update<PropError> = Update.NotRunning
    ) : LoginType()

    /**
     * This is the representation of a Facebook session.
     *
     * @property nickName       a user nick name
     * @property token          an access token
     * @property user           an associated user
     * @property refreshToken   state of the session refresh
     */
    data class Facebook(
        val nickName: String,
        val token: AccessToken,
        val user: FbUser,
        @Transient val refreshToken: Update<PropError> = Update.NotRunning
    ) : LoginType()

}
