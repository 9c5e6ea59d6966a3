/*
 * Holds constants for the advertisement detail screen: an intent key, two Slovak response strings,
 * parameter ID lists and a count.
 */
package application.ui.detail

object Const {

    const val INTENT_DETAIL_ID: String = "sk.azet.nehnutelnosti.detail_id"

    const val NO_RESPONSE_VALUE = "nie"
    const val NA_RESPONSE_VALUE = "neuvedené"

    /**
     * All three IDs also appear in ADDITIONAL_PARAM_IDS.
     */
    val NO_VALUE_ALLOWED_PARAM_IDS = listOf<Int>(10890, 11000, 10990)
    val MAIN_PARAM_IDS = listOf<Int>(7000, 7004, 7005, 7006, 7007)
    val ADDITIONAL_PARAM_IDS = listOf<Int>(10060, 11241, 10050, 10100, 10080, 10140, 10110, 10120, 10290, 10310, 10300, 10320, 10985, 10680, 10330, 10330, 10340, 10350, 10890, 10990, 11000, 11020)

    const val COLLAPSED_PARAMS_COUNT = 5

}
