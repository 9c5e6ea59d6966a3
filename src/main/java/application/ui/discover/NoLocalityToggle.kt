/*
 * Flips selection: NoLocality becomes null, and any other pin or null becomes NoLocality.
 */
package application.ui.discover

import rx.functions.Action1

internal object NoLocalityToggle : Action1<PinType> {
    override fun call(type: PinType?) = selectedAdvert.onNext(type.let { if (it is PinType.NoLocality) null else PinType.NoLocality })
}
