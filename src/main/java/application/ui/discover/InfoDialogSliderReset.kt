/*
 * Re-emits the received dialog state, replacing Slider with Invisible; input that isn't an
 * InfoDialog fails the cast.
 */
package application.ui.discover

import rx.functions.Action1
import rx.subjects.BehaviorSubject

internal class InfoDialogSliderReset(private val subject: BehaviorSubject<InfoDialog>) : Action1<Any> {
    override fun call(it: Any) = subject.onNext((it as InfoDialog).let { dialog -> if (dialog is InfoDialog.Slider) InfoDialog.Invisible else dialog })
}
