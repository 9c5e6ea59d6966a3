package model.advertisements

/**
 *
 * @property percentage [Double]
 * @property count [Int]
 */
data class Rating(
    val percentage: Double,
    val count: Int
)
