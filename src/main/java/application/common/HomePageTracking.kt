/*
 * Home-category analytics strings. ACTION_BOTTOM_NAV_CLICK uses hyphens, so it is a different
 * string from MainTabs.ACTION_CLICK_HOME, which uses underscores.
 */
package application.common

object HomePageTracking {
    const val CATEGORY = "domov"
    const val LABEL_DEFAULT = "default"
    const val ACTION_AD_CLICK = "klik-inzerát"
    const val ACTION_ADD_TO_FAV = "pridat-do-oblubenych"
    const val ACTION_REMOVE_FROM_FAV = "zrusit-oblubene"
    const val ACTION_SAVE_SEARCH = "ulozit-hladanie"
    const val ACTION_HP_FILTER = "hp-filter"
    const val LABEL_CLICK = "klik"
    const val LABEL_SAVE = "ulozit"
    const val LABEL_CANCEL = "zrusit"
    const val ACTION_BOTTOM_NAV_CLICK = "panel-domov-klik"
}
