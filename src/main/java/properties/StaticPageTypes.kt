/*
 * Lists the static page kinds, each with its API type string.
 */
package properties

enum class StaticPageTypes(val type: String) {
    contact("contact")
}
