/*
 * Adverts for a slider tied to one map key and map ID, with paging and separate load-more and
 * refresh states.
 */
package model.advertisements

import api.PropError
import functional.Update

data class AdvertsForSlider(
        val advertisements: List<Advert> = emptyList(),
        val key: AdvertFromMapKey,
        val mapID: MapID,

        val canLoadMore: Boolean,
        val page: Int,

        val loadingMore: Update<PropError?>,
        val refresh: Update<PropError?>,

        override val count: Int
): Countable
