package application.ui.filter

import android.view.View

object FilterSpinnerViewFactory : Function1<SpinnerItem2, ((Int) -> View) -> View> {

    /**
     * Each variant goes to the view class whose cast expects exactly that variant.
     */
    override fun invoke(item: SpinnerItem2): ((Int) -> View) -> View =
        when (item) {
            is SpinnerItem2.Empty -> {
                FilterSpinnerEmptyView(item)
            }

            is SpinnerItem2.Item -> {
                FilterSpinnerItemView(item)
            }
        }
}
