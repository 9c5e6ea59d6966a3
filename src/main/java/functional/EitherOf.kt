package functional

/**
 * The extension forms of value() and error(): x.value(), e.error().
 */
fun <V> V.value(): Either<Nothing, V> = Either.Value(this)

fun <E> E.error(): Either<E, Nothing> = Either.Error(this)
