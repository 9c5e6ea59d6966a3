/*
 * Three kinds of advert item: normal, highlighted and reporter entries.
 */
package application.ui.discover

enum class AdvertItemType {
    NORMAL,
    HIGHLIGHTED,
    REPORTER
}
