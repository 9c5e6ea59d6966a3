/*
 * Builds a StaticPageState for a page by delegating to staticPage, passing the timestamp supplier
 * on without calling it.
 */
package app

import properties.StaticPage
import properties.StaticPageState
import properties.staticPage
import units.Timestamp

object StaticPageStateCreator : (() -> Timestamp, StaticPage) -> StaticPageState {
    override fun invoke(getTimestamp: () -> Timestamp, page: StaticPage) = staticPage(getTimestamp, page)
}
