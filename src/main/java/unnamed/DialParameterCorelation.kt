package unnamed

/**
 * One row of lookUpTables; all three fields are Ints.
 */
data class DialParameterCorelation(
    val idParam: Int,
    val idVal: Int,
    val corelationIdParam: Int
)
