package functional

/**
 * Result of a computation that may fail: Error holds the failure, Value the result. Covariant, so
 * Either.Error(e) and Either.Value(v) fit any Either whose other side is wider.
 */
sealed class Either<out E, out V> {
    data class Error<out E>(val value: E) : Either<E, Nothing>()
    data class Value<out V>(val value: V) : Either<Nothing, V>()

    fun <R> flatMap(f: (V) -> Either<@UnsafeVariance E, R>): Either<E, R> = when (this) {
        is Error -> this
        is Value -> f(value)
    }

    fun <F> mapLeft(f: (E) -> F): Either<F, V> = when (this) {
        is Error -> Error(f(value))
        is Value -> this
    }
}

infix fun <E, A, B> Either<E, A>.andThen(f: (A) -> Either<E, B>): Either<E, B> = flatMap(f)

fun <V> value(v: V): Either<Nothing, V> = Either.Value(v)

fun <E> error(e: E): Either<E, Nothing> = Either.Error(e)
