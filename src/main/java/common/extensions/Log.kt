/*
 * Returns its receiver unchanged, so a log call can wrap any expression.
 */
package common.extensions

fun <A> A.log(tag: String): A {
    return this
}
