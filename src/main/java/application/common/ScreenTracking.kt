/*
 * Holds compile-time string constants, one per screen, each a readable screen name. Because they
 * are const val, their values are inlined into callers.
 */
package application.common

object ScreenTracking {
    //onboarding
    const val ONBOARDING_CHOOSE_CATEGORY = "onboarding obrazovka na výber kategórie"
    /**
     * Most constants in this first group begin with the same onboarding prefix.
     */
    const val ONBOARDING_CHOOSE_OF_SUBCATEGORY = "onboarding obrazovka na výber podkategórie"
    const val ONBOARDING_CHOOSE_OF_LOCALITY = "onboarding obrazovka výber lokality"
    const val ONBOARDING_SEARCH_SETUP = "onboarding obrazovka nastavenie vyhľadávania"

    /**
     * The remaining constants have no shared prefix, so keep them unique by value, not just by
     * name.
     */
    const val HOME_SCREEN = "domáca obrazovka"
    const val CATEGORY_SCREEN = "obrazovka kategória"
    const val SEARCH_RESULTS_SCREEN = "zobrazenie vyhľadávaní"
    const val FILTER_SCREEN = "rozšírený filter"
    const val FULL_SCREEN_MAP = "full screen mapa"
    const val REPORTER_RESULTS = "výsledky vyhľadávania z agenta"
    const val CREATE_REPORTER_SCREEN = "vytvorenie agenta z hľadania"

    const val SCREEN_FAVORITE = "obľúbené"

    const val PROFILE_SCREEN = "profil obrazovka prihlasený požívateľ"
    const val LOGIN_SCREEN = "profil obrazovka na login"
    const val SETTINGS_SCREEN = "profil obrazovka nastavenia"
    const val ABOUT_SCREEN = "profil obrazovka informácie"
    const val RATING_SCREEN = "zaujíma nás váš názor"
    const val TYPE_OF_TRANSACTION = "obrazovka typ transakcie"
    const val DETAIL_SCREEN = "detail inzerátu"
    const val REPORT_ERROR_SCREEN = "obrazovka nahlásiť chybu"
    const val UPDATE_ACTIVITY = "obrazovka aktualizácia"
}
