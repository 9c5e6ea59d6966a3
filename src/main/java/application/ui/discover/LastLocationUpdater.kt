package application.ui.discover

import database.ParameterValues

internal object LastLocationUpdater : (List<ParameterValues.Model>?) -> Unit {
    // Falls back to Slovakia when no locality is chosen
    override fun invoke(it: List<ParameterValues.Model>?) {
        // Only the first value's ID is used. A null or empty list gives slovakiaID.
        lastLocation.onNext((it?.takeIf { it.isNotEmpty() }?.let { listOf(it.first().valID) } ?: slovakiaID) to true)
    }
}
