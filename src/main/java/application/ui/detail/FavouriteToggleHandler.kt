/*
 * Turns a seller-advert favourite toggle into one analytics event by taking the current main
 * category once and passing it on with the add/remove flag.
 */
package application.ui.detail

import android.view.View

internal class FavouriteToggleHandler(
    private val view: View
) : Function1<Boolean, Unit> {

    override fun invoke(adding: Boolean) {
        mainCategoryModel
            .take(1)
            .subscribe(
                SellerAdFavouriteAnalytics(
                    view = view,
                    adding = adding
                )
            )
    }
}
