/*
 * Separates logged-in from unlogged reporters; both carry API data and an instance id, and only
 * unlogged ones add a hash.
 */
package model

import login.ApiData
import login.InstanceId
import login.LoginType

sealed class ReporterAuth {
    data class Logged(val apiData: ApiData, val instanceId: InstanceId, val session: LoginType) : ReporterAuth()
    data class Unlogged(
        val hash: ReportersHash,
        val session: LoginType.Unauthorized,
        val instanceId: InstanceId,
        val apiData: ApiData
    ) : ReporterAuth()
}
