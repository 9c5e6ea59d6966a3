/*
 * Bundles filters, zoom and viewport into one value with field-based equality.
 */
package model.advertisements

import model.FilterItem

data class AdvertFromMapKey(val filter: Map<String, FilterItem>,
                            val zoom : Float,
                            val viewport: Viewport)
