/*
 * Accepts a pin type and does nothing with it; a no-op callback.
 */
package application.ui.discover

internal object IgnorePinSelection : (PinType) -> Unit {
    override fun invoke(type: PinType) {}
}
