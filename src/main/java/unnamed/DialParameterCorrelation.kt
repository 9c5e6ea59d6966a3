/*
 * Row of three integer ids for one parameter correlation, which loadVersion inserts.
 */
package unnamed

data class DialParameterCorrelation(
    val idParam: Int,
    val idVal: Int,
    val correlationIdParam: Int
)
