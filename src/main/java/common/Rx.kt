/*
 * Thin helpers over RxJava 1 that create publish and behavior subjects, push values into observers
 * with call syntax, and combine streams. The read and update helpers subscribe with take(1), so
 * each one acts on a single value only, either the current value or the next one to arrive.
 */
package common

import rx.Emitter
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subjects.Subject

/**
 * With LATEST, only the newest pending value is kept while the downstream is slow.
 */
fun <T> observableEmitter(mode: Emitter.BackpressureMode = Emitter.BackpressureMode.LATEST,
                          action: (Emitter<T>) -> Unit
                          ): Observable<T>
	=
	Observable.create(action, mode)

fun <A> event(): PublishSubject<A> = PublishSubject.create()

fun <A> cache(): BehaviorSubject<A> = BehaviorSubject.create()

fun <A> cache(initial: A                                 ): BehaviorSubject<A>
	=
	BehaviorSubject.create(initial)

operator fun <A> Observer<A>.invoke(value: A) {
			onNext(value)
			}

operator fun Observer<Unit>.invoke() {
			onNext(Unit)
			}

/**
 * The step is applied to the current value and the result is pushed back into the same subject. If
 * the subject has no value yet, this waits until its first value arrives.
 */
fun <A> BehaviorSubject<A>.update(step: (A) -> A): Subscription
	=
	this.take(1).subscribe { this.onNext(step(it)) }

/**
 * A mapped value that equals the previous one is not emitted.
 */
fun <T, R> Observable<T>.select(f: (T) -> R
                                ): Observable<R>
	=
	this.map { f(it)
	           }.distinctUntilChanged()

/**
 * Nothing is emitted until both sources have emitted at least once.
 */
fun <A, B> latestToPair(x: Observable<A>,
                        y: Observable<B>
                        ): Observable<Pair<A, B>>
	=
	Observable.combineLatest(x, y) { a, b -> a to b }

@JvmName("latestToPairWith")
infix fun <A, B> Observable<A>.latestToPair(y: Observable<B>): Observable<Pair<A, B>> = latestToPair(this, y)

/**
 * The expression a to b to c uses the Pair.to extension in this package, so each emission is a
 * Triple.
 */
fun <A, B, C> latestToTriple(x: Observable<A>,
                             y: Observable<B>,
                             z: Observable<C>
                             ): Observable<Triple<A, B, C>>
	=
	Observable.combineLatest(x, y, z) { a, b, c -> a to b to c }

fun <A, B> latestToList(x: Array<Observable<A>>,
                        combine: (List<A>) -> B
                        ): Observable<B>
	=
	Observable.combineLatest(x.toList()) {
		@Suppress("UNCHECKED_CAST")
		combine( it.toList() as List<A> ) }

/**
 * Emits (previous, current) pairs, starting with the seed. For initial 1 and source values 2 and
 * 3, it emits (null,1), (1,2) and (2,3). A null initial produces the seed (null,null), which the
 * filter drops.
 */
fun <T> Observable<T>.combineTwoLatest(initial: T?): Observable<Pair<T?,T?>>
	=
	this.scan<Pair<T?,T?>>(null to initial) { pair, o : T? -> pair.second to o }
		.filter { !((it.first == null) and (it.second == null)) }

/**
 * Filters null from Observable
 */
fun <T> Observable<T>.filterNotNull(): Observable<T> = this.filter { it != null }

fun <A> Subject<A, A>.updateValue(f: (A) -> A
                                  ): Subscription
	=
	this.take(1).subscribe {
		// Null current values are skipped, so f is never called with null.
		if (it != null) {
			val new = f(it)
			this.onNext(new)
		}
	}

fun <A> Subject<A, A>.value(f: (A) -> Unit
                            ): Subscription
	=
	this.take(1).subscribe { f(it) }

inline fun <A> Subject<A, A>.valueNotNull(crossinline f: (A) -> Unit
                                          ): Subscription
	=
	this.take(1).subscribe { if (it != null) f(it)
	                       }
