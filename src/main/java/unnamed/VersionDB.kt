/*
 * Records a fetch Timestamp alongside code, status, version, project and type.
 */
package unnamed

import units.Timestamp

data class VersionDB(
    val fetchedAt: Timestamp,
    val code: Int,
    val status: String,
    val version: String,
    val project: String,
    val type: String,
)
