/*
 * Routes a category by its parent: a root category (parentID 0) goes to mainCategoryModel, and any
 * other is replaced on categorySubject by its parent loaded from the database.
 */
package application.ui.detail

import android.view.View
import application.io
import database.Categories
import database.Categories.Model
import rx.subjects.PublishSubject

internal class CategoryParentLoader(
    private val view: View,
    private val categorySubject: PublishSubject<Model>
) : Function1<Model, Unit> {

    override fun invoke(model: Model) {
        if (model.parentID == 0) mainCategoryModel.onNext(model)
        else
            Categories.getCategoryWithId(view.io.db, listOf(model.parentID)).take(1)
                .subscribe { list -> list.firstOrNull()?.let(categorySubject::onNext) }
    }
}
