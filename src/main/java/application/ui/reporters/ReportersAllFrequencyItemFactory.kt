/*
 * Maps a frequency to a renderer that builds its spinner row from a layout-inflating function.
 */
package application.ui.reporters

import android.view.View
import model.Frequency

val ReportersAllFrequencyItemFactory : (Frequency) -> ((Int) -> View) -> View = { item ->
    ReportersAllFrequencyItemRenderer(item)
}
