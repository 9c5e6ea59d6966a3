package application

import common.select
import rx.Observable

/**
 * The call form App uses for common.select: the slice f picks from each state, emitted when it
 * changes. A slice is null while nothing is held for it.
 */
@Suppress("UNCHECKED_CAST")
fun <S, R> select(source: Observable<S>, f: (S) -> R?): Observable<R> = source.select(f) as Observable<R>
