package login

/**
 * One-time value from the login server, sent back with the token request.
 */
data class Nonce(val value: String)
