/*
 * Token-renewal reply: integer code, status text and an optional data string.
 */
package notification

data class RenewNotification(
        val code: Int,
        val status: String,
        val data: String?
)
