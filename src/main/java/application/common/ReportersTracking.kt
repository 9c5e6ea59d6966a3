/*
 * Holds compile-time string constants, grouped by prefix into one CATEGORY value, a set of ACTION_
 * values and a set of LABEL_ values. Because each is a const val, its value is inlined wherever it
 * is used, so changing a value needs every caller recompiled.
 */
package application.common

object ReportersTracking {
    const val CATEGORY = "hladania"
    const val ACTION_ADD_REPORTER = "pridat_hladanie"
    const val ACTION_UPDATE_REPORTER = "upravit_hladanie"

    const val ACTION_TITLE = "nazov-hladania"
    const val ACTION_OPTIONS = "moznosti_hladania"
    const val ACTION_ALL_AD_CLICK = "vsetky_detail_inzeratu"
    const val ACTION_ALL_OPTIONS = "vsetky_moznosti_hladania"
    const val ACTION_ALL = "vsetky"
    const val ACTION_DETAIL = "detail_inzeratu"
    const val ACTION_ADD_TO_FAV_IN_DETAIL = "pridat-do-oblubenych-detail"
    const val ACTION_REMOVE_FROM_FAV_IN_DETAIL = "zrusit-oblubene-detail"

    const val LABEL_CLICK = "klik"
    const val LABEL_DEFAULT = "default"
    const val LABEL_DELETE = "vymazat"
    const val LABEL_EDIT = "upravit"
    const val LABEL_SAVE = "ulozit"
    const val LABEL_CANCEL_PUSH_NOTIFICATION = "vypnut_push_notifikacie"
    const val LABEL_CANCEL_EMAIL_NOTIFICATION = "vypnut_email_notifikacie"
    const val LABEL_CANCEL = "zrusit"
}
