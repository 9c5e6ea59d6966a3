/*
 * Holds one page of adverts, its search title, and whether further pages can load.
 */
package model.advertisements

data class Advertisements(val advertisements: List<Advert> = emptyList(),
                          val searchTitle: String,
                          val canLoadMore: Boolean,
                          val page: Int,
                          override val count: Int): Countable
