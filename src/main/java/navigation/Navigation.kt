/*
 * Chooses whether a ToolbarActivity shows an up arrow or no navigation.
 */
package navigation

enum class Navigation { none, up}
