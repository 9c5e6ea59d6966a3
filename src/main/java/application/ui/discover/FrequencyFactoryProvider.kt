/*
 * Maps each Frequency to a FrequencyViewFactory that builds that frequency's spinner row.
 */
package application.ui.discover

import android.view.View
import model.Frequency

object FrequencyFactoryProvider : (Frequency) -> ((Int) -> View) -> View {

    override fun invoke(impl: Frequency): ((Int) -> View) -> View {
        return FrequencyViewFactory(impl)
    }

}
