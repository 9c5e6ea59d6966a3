/*
 * Kinds of map pin: a cluster, a single advert, or a marker without locality.
 */
package application.ui.discover

import model.advertisements.AdvertsFromMapAdvert
import model.advertisements.Cluster

sealed class PinType {
    data class PinCluster(val cluster: Cluster) : PinType()
    data class PinAdvert(val advert: AdvertsFromMapAdvert) : PinType()
    object NoLocality : PinType()
}
