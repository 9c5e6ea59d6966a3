package functional

import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Publishes initial at once, then folds each event of inbox through update on the main thread:
 * the new state is published and its effect handed to runEffect. An exception in update is given
 * to onError and the state stays as it was, so the loop goes on.
 */
fun <S, E> eventLoop(
    inbox: Observable<E>,
    output: Observer<S>,
    initial: S,
    runEffect: (IO<E>) -> Unit,
    onError: (Throwable) -> Unit,
    update: (S, E) -> Pair<S, IO<E>>
): Subscription {
    var state = initial
    output.onNext(initial)
    return inbox
        .onBackpressureBuffer()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ event ->
            try {
                val (next, effect) = update(state, event)
                state = next
                output.onNext(next)
                runEffect(effect)
            } catch (e: Exception) {
                onError(e)
            }
        }, onError)
}
