/*
 * Re-reads the search form from the database whenever the filter or a refresh fires and publishes
 * it. It then prunes the filter cache to the keys the new form still has.
 */
package application.ui.filter

import android.view.View
import application.io
import database.Searchform
import model.FilterItem
import rx.subjects.BehaviorSubject

/** Loads the search form for the selected categories into [form]
 * and drops filter values whose input is no longer part of the new form **/
internal class FilterFormLambda(private val view: View,
                                private val form: BehaviorSubject<List<Searchform.ModelWithParentId>>)
    : (Pair<Map<String, FilterItem>, Unit>) -> Unit {

    override fun invoke(filterAndRefresh: Pair<Map<String, FilterItem>, Unit>) {

        val categoryList = (filterAndRefresh.first["category"] as FilterItem.Category?).getCategoriesID()
        // take(1) ends the database query after its first result.
        Searchform.selectCategory(view.io.db, categoryList).take(1)
                .subscribe { newForm -> updateForm(form, newForm) }
    }

    private fun updateForm(form: BehaviorSubject<List<Searchform.ModelWithParentId>>,
                           newForm: List<Searchform.ModelWithParentId>) {

        // take(1) ignores the re-entrant onNext, so publishing the new form here does not loop.
        form.take(1).subscribe { form.onNext(newForm) }

        filterCache.take(1).subscribe { filterMap ->

            val filteredMap = filterMap.toMutableMap()

            // Example: keys category and price with form inputs category and area leave only
            // category.
            filterMap.entries.forEach { (key, _) ->
                if (key !in newForm.map { it -> it.input }) {
                    filteredMap.remove(key)
                }
            }

            filterCache.onNext(filteredMap)
        }
    }
}
