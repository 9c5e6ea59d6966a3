/*
 * Fixes the first argument of a function taking two to eight parameters and returns a function of
 * the remaining ones; the original runs only when that result is called.
 */
package functional

/**
 * Partial application of the first parameter: f rem a (or f % a) is f with a already given.
 */
operator infix fun <A, B, R> ((A, B) -> R).rem(a: A): (B) -> R =
    { b -> this(a, b) }

/**
 * For example, for g taking three Ints, g % 1 is (b, c) -> g(1, b, c); as % groups left to right,
 * g % 1 % 2 binds again and gives a one-parameter function.
 */
operator infix fun <A, B, C, R> ((A, B, C) -> R).rem(a: A): (B, C) -> R =
    { b, c -> this(a, b, c) }

operator infix fun <A, B, C, D, R> ((A, B, C, D) -> R).rem(a: A): (B, C, D) -> R =
    { b, c, d -> this(a, b, c, d) }

operator infix fun <A, B, C, D, F, R> ((A, B, C, D, F) -> R).rem(a: A): (B, C, D, F) -> R =
    { b, c, d, f -> this(a, b, c, d, f) }

operator infix fun <A, B, C, D, F, G, R> ((A, B, C, D, F, G) -> R).rem(a: A): (B, C, D, F, G) -> R =
    { b, c, d, f, g -> this(a, b, c, d, f, g) }

operator infix fun <A, B, C, D, F, G, H, R> ((A, B, C, D, F, G, H) -> R).rem(a: A): (B, C, D, F, G, H) -> R =
    { b, c, d, f, g, h -> this(a, b, c, d, f, g, h) }

operator infix fun <A, B, C, D, F, G, H, I, R> ((A, B, C, D, F, G, H, I) -> R).rem(a: A): (B, C, D, F, G, H, I) -> R =
    { b, c, d, f, g, h, i -> this(a, b, c, d, f, g, h, i) }
