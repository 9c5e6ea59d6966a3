/*
 * Function object that builds an AdvertisementDetail from a timestamp and an advertisement,
 * passing both to the constructor unchanged.
 */
package app

import model.advertisements.Advertisement
import model.advertisements.AdvertisementDetail
import units.Timestamp

object AdvertisementDetailFactory : (Timestamp, Advertisement) -> AdvertisementDetail {
    override fun invoke(timestamp: Timestamp, advertisement: Advertisement) = AdvertisementDetail(timestamp, advertisement)
}
