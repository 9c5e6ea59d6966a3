package application.ui.reporters

import android.view.View
import model.advertisements.Reporter

/**
 * The [ReportersAllDropdownItemProvider] transforms an [Reporter] into a [ReportersAllDropdownItemFactory].
 */
object ReportersAllDropdownItemProvider : (Reporter) -> ((Int) -> View) -> View {
    /**
     * This supplies the adapter's dropdown rows alongside the spinner provider.
     */
    override fun invoke(item: Reporter) =
        ReportersAllDropdownItemFactory(item)
}
