package application.ui.reporters

import android.view.View
import model.advertisements.Reporter

/**
 * The [ReportersAllSpinnerItemProvider] transforms an [Reporter] into a [ReportersAllSpinnerItemFactory].
 */
object ReportersAllSpinnerItemProvider : (Reporter) -> ((Int) -> View) -> View {
    /**
     * Each reporter gets a new factory, and this object keeps no state between calls.
     */
    override fun invoke(item: Reporter) =
        ReportersAllSpinnerItemFactory(item)
}
