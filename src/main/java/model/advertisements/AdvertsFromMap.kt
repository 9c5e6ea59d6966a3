/*
 * Map results as clusters and placed adverts, plus how many adverts lack an exact location.
 */
package model.advertisements

data class AdvertsFromMap(
        val clusters: List<Cluster>,
        val advertisements: List<AdvertsFromMapAdvert>,
        val countOfAdsWithoutExactLocation: Int
)
