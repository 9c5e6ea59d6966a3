/*
 * Pairs an advertisement with the timestamp at which it was fetched.
 */
package model.advertisements

import units.Timestamp

data class AdvertisementDetail(
        val fetchedAt: Timestamp,
        val detail: Advertisement
)
