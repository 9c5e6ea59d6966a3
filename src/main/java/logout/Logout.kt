/*
 * Holds one parsed logout reply: numeric code, status text and optional data.
 */
package logout

data class Logout (
    val code: Int,
    val status: String,
    val data: String?
)
