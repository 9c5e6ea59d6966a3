package filter

/**
 * A named histogram whose buckets keep the order the JSON lists them in.
 */
data class Histogram(
        val name: String,
        val buckets : List<Bucket>
)
