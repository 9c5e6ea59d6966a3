package model

/**
 * Access token of a Facebook sign-in.
 */
data class FacebookToken(val value: String)
