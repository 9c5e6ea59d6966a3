/*
 * Holds the terms document URL; its trailing "?v=" expects a value to be appended.
 */
package ui.profile

object Const {
    const val AGREEMENTS_URL = "https://cdn.example/data/terms.pdf?v="
}
