/*
 * Function object that returns the RenewNotificationToken event on each call.
 */
package app

object RenewNotificationTokenProvider : () -> AppEvent.RenewNotificationToken {
    override fun invoke() = AppEvent.RenewNotificationToken
}
