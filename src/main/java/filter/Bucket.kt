package filter

/**
 * One histogram bin: key is the bin key, and value is the count that parseHistogramInfo reads from
 * doc_count.
 */
data class Bucket(
        val key : Int,
        val value : Int
)
