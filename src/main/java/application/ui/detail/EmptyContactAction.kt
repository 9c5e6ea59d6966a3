/*
 * A shared no-op action: invoking it does nothing.
 */
package application.ui.detail

internal object EmptyContactAction : () -> Unit {
    override fun invoke() { }
}
