/*
 * Analytics category, label and action strings for the advertisement detail. All are compile-time
 * constants, so their literals are inlined wherever they are used.
 */
package application.common

object DetailTracking {
    const val CATEGORY = "detail"
    const val LABEL_DEFAULT = "default"
    const val LABEL_CLICK = "klik"
    const val LABEL_CANCEL = "zrusit"
    const val LABEL_CALL = "zavolat"
    const val LABEL_SMS = "sms"
    const val LABEL_EMAIL = "e-mail"
    const val LABEL_CLOSE = "zavriet"
    /**
     * LABEL_PHOTO_LEFT and LABEL_PHOTO_RIGHT hold the same strings as ACTION_FOTO_LEFT and
     * ACTION_FOTO_RIGHT, so a recorded value alone does not show which role it had.
     */
    const val LABEL_PHOTO_LEFT = "foto-dolava"
    const val LABEL_PHOTO_RIGHT = "foto-doprava"
    const val LABEL_ON = "zapnute"
    const val LABEL_OFF = "vypnute"

    const val ACTION_DETAIL_SHOWN = "zobrazenie-detailu"
    /**
     * These two values equal the favourite add and remove actions in FavoritesTracking and
     * HomePageTracking; the list-specific variants below extend the same stems with a suffix.
     */
    const val ACTION_ADD_TO_FAVORITE = "pridat-do-oblubenych"
    const val ACTION_REMOVE_FAVORITE = "zrusit-oblubene"
    const val ACTION_GALLERY = "fotogaleria"
    const val ACTION_FOTO_LEFT = "foto-dolava"
    const val ACTION_FOTO_RIGHT = "foto-doprava"
    const val ACTION_ADDITIONAL_INFO = "doplnujuce-udaje-zobraz"
    const val ACTION_CONTACT = "kontaktovat"
    const val ACTION_CONTACT_EMAIL = "kontaktovanie-email"
    const val ACTION_CONTACT_MOBILE = "kontaktovanie-mobil"
    const val ACTION_CONTACT_LANDLINE = "kontaktovanie-telefon"
    const val ACTION_SHARE = "zdielat"
    const val ACTION_LAST_VISITED = "naposledy-zobrazene-inzeraty"
    const val ACTION_LAST_VISITED_ADD_TO_FAV = "pridat-do-oblubenych-naposledy-zobrazene"
    const val ACTION_LAST_VISITED_REMOVE_FROM_FAV = "zrusit-oblubene-naposledy-zobrazene"
    const val ACTION_SIMILAR_ADS = "podobne-inzeraty"
    const val ACTION_SIMILAR_ADD_TO_FAV = "pridat-do-oblubenych-podobne-inzeraty"
    const val ACTION_SIMILAR_REMOVE_FROM_FAV = "zrusit-oblubene-podobne-inzeraty"
    const val ACTION_NOTIFICATION = "notifikacie"
    const val ACTION_ADD_TO_FAVORITE_NOTIFICATION = "pridat-do-oblubenych-notifikacia"
    const val ACTION_REMOVE_FAVORITE_NOTIFICATION = "zrusit-oblubene-notifikacia"
    const val ACTION_SELLER_ADS = "inzeraty-predajcu"
    const val ACTION_SELLER_ADS_SHOW_ALL = "vsetky-inzeraty-predajcu"
    const val ACTION_SELLER_ADS_ALL_DETAIL = "vsetky-detail-inzeraty-predajcu"
    const val ACTION_SELLER_ADS_ADD_FAV = "pridat-do-oblubenych-inzeraty-predajcu"
    /**
     * The two ..._ALL_ favourite actions end in a shorter suffix than ACTION_SELLER_ADS_ADD_FAV
     * and ACTION_SELLER_ADS_REMOVE_FAV, so match on these exact strings.
     */
    const val ACTION_SELLER_ADS_ALL_ADD_FAV = "pridat-do-oblubenych-vsetky-IP"
    const val ACTION_SELLER_ADS_REMOVE_FAV = "zrusit-oblubene-inzeraty-predajcu"
    const val ACTION_SELLER_ADS_ALL_REMOVE_FAV = "zrusit-oblubene-vsetky-IP"
    const val ACTION_READ_ALL = "precitat-cele"
    const val ACTION_DEVELOPERS_CLICK_ADVERTISEMENT = "vsetky-detail-inzeraty-projektu"
    const val ACTION_DEVELOPERS_ADD_TO_FAVOURITE_ADVERTISEMENT = "pridat-do-oblubenych-inzeraty-projektu"
    const val ACTION_DEVELOPERS_REMOVE_FROM_FAVOURITE_ADVERTISEMENT = "zrusit-oblubene-inzeraty-projektu"
    /**
     * Shares its name with ListingTracking.ACTION_MAP but not its value.
     */
    const val ACTION_MAP = "klik-mapa"
    const val ACTION_DEVELOPERS_MORE_ADVERTISEMENTS = "zobrazit-dalsie-inzeraty-projektu"
}
