/*
 * Pairs a static page with the time it was fetched, for staleness checks.
 */
package properties

import units.Timestamp

data class StaticPageState(val fetchedAt: Timestamp, val value: StaticPage)
