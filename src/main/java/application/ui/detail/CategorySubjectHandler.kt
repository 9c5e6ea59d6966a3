/*
 * When an advert detail has loaded, looks up its category in the local database by idCategory and
 * pushes the found model into the given subject; loading and error states do nothing.
 */
package application.ui.detail

import android.view.View
import api.PropError
import application.io
import database.Categories
import functional.State
import model.advertisements.AdvertisementDetail
import rx.subjects.PublishSubject

class CategorySubjectHandler(
    private val view: View,
    private val categorySubject: PublishSubject<Categories.Model>
) :
    (State<PropError, AdvertisementDetail>) -> Unit {

    override fun invoke(state: State<PropError, AdvertisementDetail>) {
        if (state is State.Value) {
            Categories
                .getCategoryWithId(
                    view.io.db,
                    listOf(state.value.detail.idCategory)
                )
                .take(1)
                .subscribe { model ->
                    model.firstOrNull()?.apply {
                        categorySubject.onNext(this)
                    }
                }
        }
    }
}
