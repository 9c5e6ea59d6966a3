/*
 * Selects whether the discovery screen shows its adverts on a map or in a list.
 */
package application.ui.discover

enum class DiscoveryType {
    Map,
    List
}
