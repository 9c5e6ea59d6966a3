/*
 * Holds the privacy document address, ending in an open query parameter.
 */
package application.ui.filter

object Const {
    const val PRIVACY_URL = "https://files.example/docs/zasady_ochrany.pdf?v="
}
