/*
 * Infix helpers for building lists, maps and triples: prepend an item, append an item only when it
 * is non-null, append to a list that may be null, join two pairs into a map, or extend a pair to a
 * triple.
 */
package common

infix fun <T> T.and(items: List<T>
                    ): List<T>
	=
	listOf(this) + items

infix fun <T> List<T>.andNullable(item: T?
                                  ): List<T>
	=
	item?.let { this + listOf(item) } ?: this

infix fun <T> List<T>?.and(items: T
                           ): List<T>
	=
	this?.let { it + items
	          }
	?: listOf(items)

/**
 * If both pairs have the same key, the map keeps the second pair's value.
 */
infix operator fun <T1,T2> Pair<T1,T2>.plus(items: Pair<T1,T2>
                                            ): Map<T1,T2>
	=
	mapOf(this) + items

infix fun <A,B,C> Pair<A,B>.to(that: C
                               ): Triple<A,B,C>
	=
	Triple(this.first, this.second, that)
