/*
 * Correlations response holding code, status, version and the correlation rows.
 */
package unnamed

data class DialParameterCorrelations(
    val code: Int,
    val status: String,
    val version: String,
    val lookUpTables: List<DialParameterCorrelation>,
)
