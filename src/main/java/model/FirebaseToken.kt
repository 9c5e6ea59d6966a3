/*
 * Pairs a token string with a flag recording whether it was sent.
 */
package model

data class FirebaseToken(
        val token: String,
        val sent: Boolean
)
