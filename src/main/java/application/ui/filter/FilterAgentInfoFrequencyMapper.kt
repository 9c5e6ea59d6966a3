/*
 * Maps each Frequency to a row builder, so a list of frequencies can become a list of view
 * factories.
 */
package application.ui.filter

import android.view.View
import model.Frequency

object FilterAgentInfoFrequencyMapper : (Frequency) -> (@ParameterName("fn") (Int) -> View) -> View {

    override fun invoke(item: Frequency): (@ParameterName("fn") (Int) -> View) -> View {
        // Each call creates a new builder object.
        return FilterAgentInfoFrequencyItem(item)
    }

}
