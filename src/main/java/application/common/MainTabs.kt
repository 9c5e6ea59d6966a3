/*
 * Analytics strings for the main tabs: a category and a click action for each tab, plus actions
 * and labels for the feedback dialog.
 */
package application.common

object MainTabs {
    /**
     * CATEGORY_HOME and CATEGORY_FAVORITE have the same values as HomePageTracking.CATEGORY and
     * FavoritesTracking.CATEGORY.
     */
    const val CATEGORY_HOME = "domov"
    const val CATEGORY_SEARCH = "hladania"
    const val CATEGORY_FAVORITE = "oblubene"
    const val CATEGORY_PROFILE = "profil"

    const val ACTION_CLICK_HOME = "panel_domov_klik"
    const val ACTION_CLICK_SEARCH = "panel_hladania_klik"
    const val ACTION_CLICK_PROFILE = "panel_profil_klik"
    const val ACTION_CLICK_FAVORITE = "panel_oblubene_klik"

    const val ACTION_FEEDBACK_DIALOG = "dialog"
    const val ACTION_FEEDBACK_SUGGESTION = "pripomienky-a-napady"

    const val LABEL_DEFAULT = "default"
    const val LABEL_CLICK = "klik"
    const val LABEL_CANCEL = "zrusit"
    const val LABEL_DISLIKE = "nepaci"
    const val LABEL_STARS = "hviezdicky"
}
