/*
 * Rx mapping function that converts each element of an Int pair to Float.
 */
package application.ui.filter

import rx.functions.Func1

internal object IntPairToFloatPair : Func1<Pair<Int, Int>, Pair<Float, Float>> {
    override fun call(it: Pair<Int, Int>): Pair<Float, Float> = it.first.toFloat() to it.second.toFloat()
}
