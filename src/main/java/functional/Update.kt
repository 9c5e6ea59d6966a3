/*
 * Signals whether work is not running, running, or failed with an error value.
 */
package functional

sealed class Update<out E> {
    object NotRunning: Update<Nothing>()
    object Running: Update<Nothing>()
    data class Error<out E>(val value: E): Update<E>()
}
