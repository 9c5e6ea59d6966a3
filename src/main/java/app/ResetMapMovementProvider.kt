/*
 * Function object that returns the ResetMapMovement event on each call.
 */
package app

object ResetMapMovementProvider : () -> AppEvent.ResetMapMovement {
    override fun invoke() = AppEvent.ResetMapMovement
}
