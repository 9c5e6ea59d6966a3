package functional

/**
 * A remote value: Loading while it is fetched, then Error or Value. Covariant like Either, so
 * State.Loading fits any State.
 */
sealed class State<out E, out V> {
    object Loading : State<Nothing, Nothing>()
    data class Error<out E>(val value: E) : State<E, Nothing>()
    data class Value<out V>(val value: V) : State<Nothing, V>()
}

fun <V> State<*, V>?.getValueOrNull(): V? = (this as? State.Value)?.value

val <V> State<*, V>?.valueOrNull: V?
    @JvmName("valueOrNullOf") get() = getValueOrNull()
