/*
 * Maps a spinner entry to a view builder that takes a layout function. Empty gets
 * FilterSpinnerEmptyView and Item gets FilterSpinnerItemView. Because the when has no else, a new
 * SpinnerItem subtype needs a branch here.
 */
package application.ui.filter

import android.view.View

object FilterSpinnerViewFactory : Function1<SpinnerItem, ((Int) -> View) -> View> {

    override fun invoke(item: SpinnerItem): ((Int) -> View) -> View =
        when (item) {
            is SpinnerItem.Empty -> {
                FilterSpinnerEmptyView(item)
            }

            is SpinnerItem.Item -> {
                FilterSpinnerItemView(item)
            }
        }
}
