package functional

import rx.Observable
import rx.Observer
import rx.schedulers.Schedulers

/**
 * A deferred effect: nothing runs until runAsync. Each part yields one event; noIo has none.
 */
class IO<out A>(val parts: List<() -> A>) {
    operator fun plus(other: IO<@UnsafeVariance A>): IO<A> = IO(parts + other.parts)
}

fun <A> io(f: () -> A): IO<A> = IO(listOf(f))

val noIo: IO<Nothing> = IO(emptyList())

/**
 * Runs every part on the io scheduler and posts what it yields into inbox. A part that throws is
 * reported and yields nothing, so the inbox never receives an error.
 */
fun <A> IO<A>.runAsync(inbox: Observer<in A>) {
    parts.forEach { part ->
        Observable.fromCallable(part)
            .subscribeOn(Schedulers.io())
            .subscribe({ inbox.onNext(it) }, { it.printStackTrace() })
    }
}
