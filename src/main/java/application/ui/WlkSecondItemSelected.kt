package application.ui

import kotlin.jvm.internal.Ref

/**
 * Stores the latest spinner selection in the shared holder that the click handlers read.
 */
internal class WlkSecondItemSelected(val spinnerSelectedItem: Ref.ObjectRef<Pair<Int, kotlin.String>>) : (Pair<Int, kotlin.String>) -> Unit {

  override fun invoke(it: Pair<Int, kotlin.String>) {
    spinnerSelectedItem.element = it
  }
}
