package login

/**
 * Access token of a session, sent with every API request.
 */
data class AccessToken(val value: String)
