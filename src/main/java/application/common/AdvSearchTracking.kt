/*
 * Analytics strings for the advanced search filter, plus a lookup from filter parameter keys to
 * the action reported for them.
 */
package application.common

object AdvSearchTracking {
    const val CATEGORY = "rozsireny-filter"
    const val ACTION_FULLTEXT = "fulltext"
    const val ACTION_TYPE = "typ"
    const val ACTION_ADVERTISER = "inzerent"
    const val ACTION_CATEGORY = "kategória"
    const val ACTION_LOCATION = "lokalita"
    const val ACTION_AREA_FROM = "vymera-od"
    const val ACTION_AREA_TO = "vymera-do"
    const val ACTION_DISTANCE = "okolie-do-km"
    const val ACTION_PRICE_FROM = "cena-od"
    const val ACTION_PRICE_TO = "cena-do"
    const val ACTION_SEARCH_CLICK = "klik-lupa"
    const val ACTION_SORT = "zoradit"
    const val ACTION_SHOW = "zobrazit"
    const val ACTION_CLOSE = "zatvorit"
    const val ACTION_RESET = "resetovat"
    const val ACTION_PHOTO_ONLY ="len-s-fotkou"

    const val LABEL_DEFAULT = "default"

    /**
     * Both param1 and param3 map to ACTION_TYPE. Any other key gets null from get; the area,
     * price, search-click, sort, show, close and reset actions have no key here.
     */
    val PARAM_ACTION_MAP: Map<String, String> = mapOf(
        "param1" to ACTION_TYPE,
        "param3" to ACTION_TYPE,
        "category" to ACTION_CATEGORY,
        "location" to ACTION_LOCATION,
        "param10" to ACTION_ADVERTISER,
        "distance" to ACTION_DISTANCE,
        "keyword" to ACTION_FULLTEXT,
        "foto" to ACTION_PHOTO_ONLY
    )
}
