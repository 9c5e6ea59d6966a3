/*
 * Closed set of update-check outcomes, each keeping the running version beside the latest version
 * or a failure.
 */
package model

sealed class UpdateState {
    data class MustUpdate(val currentVersion: String, val latestVersion: String)  : UpdateState()
    data class ShouldUpdate(val currentVersion: String, val latestVersion: String) : UpdateState()
    data class NotLatestVersion(val currentVersion: String, val latestVersion: String) : UpdateState()
    /**
     * The failure cause is nullable, so an error can be reported without a Throwable.
     */
    data class Error(val currentVersion: String, val exception: Throwable?) : UpdateState()
}
