/*
 * Renders the second onboarding step for each wlk state: TypeAndCategory lists categories under
 * parent id 0, TypeAndSubCategory lists children of the state's category, and any other state is
 * ignored. Both branches rebuild the flexbox from the state's type and the label in the shared
 * selection holder. They then take one emission of categories from the database and fill the
 * matching list with items whose clicks go to separate click classes. The holder is passed by
 * reference, so a spinner choice made in the flexbox is seen by later renders and clicks.
 */
package application.ui

import android.view.View
import android.widget.TextView
import application.io
import com.google.android.flexbox.FlexboxLayout
import common.extensions.activity
import common.extensions.beVisible
import common.extensions.fadeIn
import common.extensions.fadeOut
import common.extensions.logScreen
import common.support.RecyclerListView
import common.support.showAs
import database.Categories
import kotlin.jvm.internal.Ref
import model.WlkState
import sk.azet.nehnutelnosti.R

class WlkSecondStateListener(private val view: View, private val spinnerSelectedItem: Ref.ObjectRef<Pair<Int, String>>) : (WlkState) -> Unit {
    override fun invoke(it: WlkState) {
        when (it) {
            is WlkState.TypeAndCategory -> {
                view.activity.logScreen("onboarding obrazovka na výber kategórie")

                // Showing the category list and fading out the subcategory list hides any
                // subcategory items left from an earlier state.
                view.findViewById<RecyclerListView>(R.id.wlk_second_category).beVisible()
                view.findViewById<RecyclerListView>(R.id.wlk_second_subcategory).fadeOut()
                view.findViewById<FlexboxLayout>(R.id.wlk_flexbox).initFlexbox(
                        it.typee,
                        spinnerSelectedItem.element.second,
                        WlkSecondSpinnerItemSelected(spinnerSelectedItem))

                // take(1) renders only the first emission, so later database changes do not redraw
                // this list.
                Categories.getCategoryWithParent(view.io.db, 0)
                        .take(1)
                        .subscribe { parentCategories ->
                            view.findViewById<RecyclerListView>(R.id.wlk_second_category).show(parentCategories.map { value ->
                                showAs(R.layout.wlk_add_type_item) {
                                    findViewById<TextView>(R.id.wlk_item_add_type_text).text = value.name
                                    setOnClickListener(WlkSecondSubCategoryClick(this, spinnerSelectedItem, value))
                                }
                            })
                        }
            }
            is WlkState.TypeAndSubCategory -> {
                view.activity.logScreen("onboarding obrazovka na výber podkategórie")
                view.findViewById<RecyclerListView>(R.id.wlk_second_subcategory).beVisible()
                view.findViewById<FlexboxLayout>(R.id.wlk_flexbox).initFlexbox(
                        it.typee,
                        spinnerSelectedItem.element.second,
                        WlkSecondSpinnerItemSelected(spinnerSelectedItem))
                // The first element of the state's category pair is converted to Int and used as
                // the parent id for the child query.
                Categories.getCategoryWithParent(view.io.db, it.category.first.toInt())
                        .take(1)
                        .subscribe { parentCategories ->
                            view.findViewById<RecyclerListView>(R.id.wlk_second_subcategory).show(parentCategories.map { item ->
                                showAs(R.layout.wlk_add_type_item) {
                                    findViewById<TextView>(R.id.wlk_item_add_type_text).text = item.name
                                    // This handler gets the current state as well as the clicked
                                    // item, unlike the category click, which gets only the item.
                                    setOnClickListener(WlkSecondLocationClick(this,
                                            spinnerSelectedItem,
                                            it,
                                            item))
                                }
                            })
                            // The fade-in runs inside the callback, after the new items have been
                            // set.
                            view.findViewById<RecyclerListView>(R.id.wlk_second_subcategory).fadeIn()
                        }

            }
            else -> Unit
        }
    }

}
