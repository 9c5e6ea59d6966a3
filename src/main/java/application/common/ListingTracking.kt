/*
 * Analytics strings for listing and map tracking: five categories, the actions and two labels.
 */
package application.common

object ListingTracking {
    /**
     * These values use underscores, unlike the hyphenated detail and home strings, so
     * ACTION_REMOVE_FAV never equals their remove actions. CATEGORY_MAP and ACTION_MAP share one
     * value, as do CATEGORY_LISTING and ACTION_LIST.
     */
    const val CATEGORY_LISTING = "vypis"
    const val CATEGORY_LISTING_BUTTONS = "vypis_buttony"
    const val CATEGORY_MAP = "mapa"
    const val CATEGORY_MAP_BUTTONS = "mapa_buttony"
    const val CATEGORY_MAP_SLIDER = "mapa_slider"

    const val ACTION_FILTER = "filter"
    const val ACTION_WITHOUT_LOCALITY = "bez_lokality"
    const val ACTION_REPORTER = "hladanie"
    const val ACTION_ADD_FAV = "pridat_do_obl"
    const val ACTION_REMOVE_FAV = "zrusit_oblubene"
    const val ACTION_DETAIL = "zobrazenie_detailu"
    const val ACTION_WITHOUT_LOCALITY_MAP = "zobrazit_bez_lokality"
    const val ACTION_MAP = "mapa"
    const val ACTION_LIST = "vypis"
    const val ACTION_LOCALITY_PICKER = "lok_nase"
    const val ACTION_LOCALITY_PICKER_LAST = "lok_posl"

    const val LABEL_SAVE = "ulozit"
    const val LABEL_CLICK = "klik"
}
