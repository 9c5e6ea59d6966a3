/*
 * Picks which favourite analytics event to log from the notification choice. True logs the
 * notification event once and then pushes false to notificationClicked, and false logs the plain
 * add-to-favourites event.
 */
package application.ui.detail

import android.view.View

internal class NotificationToggleHandler(
    private val view: View
) : Function1<Boolean, Unit> {

    override fun invoke(b: Boolean) {
        if (b) {
            mainCategoryModel
                .take(1)
                .subscribe(
                    NotificationAddedAnalytics(
                        view = view
                    )
                )

            notificationClicked.onNext(false)
        } else mainCategoryModel
            .take(1)
            .subscribe(
                FavouriteAddedAnalytics(
                    view = view
                )
            )
    }
}
