/*
 * Holds a static page's API response code, status text, name and body.
 */
package properties

data class StaticPage(
    val code: Int,
    val status: String,
    val name: String,
    val text: String
)
