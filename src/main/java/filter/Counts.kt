package filter

/**
 * One named entry of data.counts, holding its total count and its histograms.
 */
data class Counts(
        val name : String,
        val count: Int,
        val histogram : List< Histogram >
)
