/*
 * Holds fetched favourite adverts with their fetch time and page number, the progress of load-more
 * and refresh requests, and whether more pages can load.
 */
package model.advertisements

import api.PropError
import functional.Update
import units.Timestamp

data class Favorites(val fetchedAt: Timestamp,
                     val advertisements: List<FavoriteAdvert> = emptyList(),
                     val page: Int,
                     val loadingMore: Update<PropError> = Update.NotRunning,
                     val refresh: Update<PropError> = Update.NotRunning,
                     val canLoadMore: Boolean = true)
