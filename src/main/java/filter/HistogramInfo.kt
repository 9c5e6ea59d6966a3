package filter

/**
 * Parsed histogram response: code and status come from the top level, and data comes from
 * data.counts.
 */
data class HistogramInfo(
        val code: Int,
        val status : String,
        val data : List<Counts>
)
