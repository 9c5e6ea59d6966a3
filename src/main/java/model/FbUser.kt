/*
 * Holds a Facebook user's token and name, while mail and image may be null.
 */
package model

import java.net.URI

data class FbUser(
    val token: FacebookToken,
    val name: String,
    val mail: String?,
    val image: URI?,
)
