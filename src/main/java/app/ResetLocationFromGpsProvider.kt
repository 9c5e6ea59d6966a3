/*
 * Function object that returns the ResetLocationFromGPS event on each call.
 */
package app

object ResetLocationFromGpsProvider : () -> AppEvent.ResetLocationFromGPS {
    override fun invoke() = AppEvent.ResetLocationFromGPS
}
