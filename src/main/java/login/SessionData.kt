package login

/**
 * Holds information about the Azet session
 *
 * @property email      an email account
 * @property token      an access token of this session
 * @property pwdCode    a password code
 */
data class SessionData(
    val email: String,
    val token: AccessToken,
    val pwdCode: PasswordCode
)
