/*
 * Runs a category picker screen where the user chooses main categories and their subcategories for
 * one filter input, then writes that choice back into a filter. startFilterCategoryPicker opens
 * the screen with the input key and a starter type. filterCategory reads both, seeds one shared
 * list of (parentID, categoryID) pairs from the current filter, and builds an expandable header
 * per top-level category, each with an "all" row and one row per subcategory. Every header and row
 * edits that one list and then emits on changeCategory, and every bound view recomputes its
 * checkbox or colour from the list. Confirm reduces the pairs and either updates filterCache or,
 * for the discover starter, sends a filter limited to the inputs of the matching search form.
 */
package application.ui.filter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView

import app.AppEvent

import application.io
import application.send
import application.state

import application.ui.discover.discoverScrollToTop

import common.extensions.activity
import common.extensions.beGone
import common.extensions.beVisible
import common.extensions.beVisibleIf
import common.extensions.imageDimensions
import common.extensions.inflateAndAddView
import common.extensions.intentString
import common.extensions.isGone
import common.extensions.isVisible
import common.extensions.logAnalytics
import common.extensions.putMapEntry
import common.extensions.rotate
import common.extensions.string
import common.extensions.finishActivityIfNull
import common.extensions.textColor
import common.rx.whenAttached

import database.Categories
import database.Searchform

import gson.gson

import kotlinx.android.synthetic.main.filter_category_picker_header.view.*
import kotlinx.android.synthetic.main.filter_category_picker_item.view.*

import model.FilterItem

import rx.subjects.PublishSubject

import sk.azet.nehnutelnosti.R

/**
 * Signal with no payload: each emission makes every bound header and row re-read checkedItemsID,
 * so any code that edits that list should emit here afterwards.
 */
private val changeCategory = PublishSubject.create<Unit>()

val CATEGORY_INPUT = "category_input"
val STARTER_TYPE = "starter_type"

/**
 * The starter enum is serialised to JSON with gson here and parsed back from the extra by
 * filterCategory.
 */
fun Context.startFilterCategoryPicker(input: String, type: CategoryPickerStarters) {
  val extras = mapOf(Pair(CATEGORY_INPUT, input), Pair(STARTER_TYPE, gson.toJson(type)))
  val intent = Intent(this, FilterCategoryPicker::class.java)
  for (entry in extras.entries) {
    intent.putMapEntry(entry)
  }
  startActivity(intent)
}

fun View.filterCategory() {
  // checkedItemsID holds (parentID, categoryID) pairs and is shared by every header and row built
  // below; main categories have parentID 0, as the grouping further down shows.
  whenAttached { bind ->
    val checkedItemsID: MutableList<Pair<Int, Int>> = mutableListOf()


    val input = activity.intentString(CATEGORY_INPUT).finishActivityIfNull(activity, "")!!
    val starters: CategoryPickerStarters = gson.fromJson(activity.intent.getStringExtra(STARTER_TYPE), CategoryPickerStarters::class.java).finishActivityIfNull(activity, CategoryPickerStarters.filter)!!


    // Reset empties the selection; the signal then unchecks every row and greys every header.
    findViewById<TextView>(R.id.category_picker_reset).setOnClickListener {
      checkedItemsID.clear()
      changeCategory.onNext(Unit)
    }

    findViewById<CardView>(R.id.category_picker_confirm).setOnClickListener {
      // Example: pairs (0,5),(5,12),(5,13) give checked IDs {5,12,13}; both subcategory pairs have
      // parent 5 in that set and are dropped, leaving (0,5), so a fully checked group is sent as
      // its main category alone.
      val checkedCategoriesID = checkedItemsID.map { it.second }
      // Drops subcategories whose parent category is checked as well
      val filteredCategoriesID = checkedItemsID.filter { it.first !in checkedCategoriesID }

      when (starters) {
        CategoryPickerStarters.filter -> {
          // Replaces the input's entry with the chosen categories, or removes the key when nothing
          // is left, and pushes the new map back into filterCache.
          filterCache.take(1).subscribe { filterObject ->
            filterCache.onNext(if (filteredCategoriesID.isNotEmpty()) filterObject + Pair(input, FilterItem.Category(input, filteredCategoriesID)) else filterObject - input)
          }
          activity.finish()
        }

        CategoryPickerStarters.discover -> {
          state.filter.take(1).subscribe { filterObject ->
            val result = if (filteredCategoriesID.isNotEmpty()) filterObject + Pair(input, FilterItem.Category(input, filteredCategoriesID)) else filterObject - input

            // With no categories chosen, the form is looked up with ID 0.
            val IDs = (if (filteredCategoriesID.isNotEmpty()) filteredCategoriesID.map { it.second } else listOf(0))

            // Keeps only the filter entries whose key is an input of the form for these
            // categories, so values for fields the chosen categories lack are not sent.
            Searchform.selectCategory(io.db, IDs).take(1).subscribe { form ->
              val resultForm = result.filter { entry -> entry.key in form.map { it.input } }
              send(AppEvent.UpdateFilter(resultForm, activity.imageDimensions))
            }

            if (filteredCategoriesID.isNotEmpty()) {
              // Logs the chosen categories' names joined with underscores, and only when some were
              // chosen.
              Categories.getCategoryWithId(io.db, filteredCategoriesID.map { it.second }).take(1)?.subscribe { categories ->
                activity.logAnalytics("domov", "hp-filter", categories.map { it.name }.joinToString("_"))
              }
            }

            // In this branch the screen closes inside the state.filter subscription, after the
            // form lookup has been subscribed.
            activity.finish()
          }
        }
      }

      // Emitted on each confirm for both starters, after the when block has run.
      discoverScrollToTop.onNext(Unit)
    }


    // Reads the same source that confirm writes to, so the screen opens showing the filter it will
    // change.
    val finalStream = when (starters) {
      CategoryPickerStarters.filter -> filterCache.take(1)
      CategoryPickerStarters.discover -> state.filter.take(1)
    }

    bind(finalStream) { filterObject ->
      Categories.getAll(io.db).take(1).subscribe {
        val item = (filterObject[input] as FilterItem.Category?)?.value ?: listOf()
        checkedItemsID.addAll(item)

        // Groups by parentID: the group under 0 gives the headers, and each header gets the group
        // keyed by its own categoryID, or an empty list when it has no subcategories.
        val lists: Map<Int, List<Categories.Model>> = it.groupBy { it.parentID }
        val header = lists[0]
        header?.forEach { mainCategory ->
          findViewById<LinearLayout>(R.id.category_container).inflateAndAddView(R.layout.filter_category_picker_header) {
            categoryHeaderPickerItem(mainCategory, lists.filter { t -> t.key == mainCategory.categoryID }.values.flatten(), checkedItemsID)
          }
        }
      }
    }
  }
}

fun TextView.changeColor(colorTrue: Int, colorFalse: Int, condition: Boolean) {
  textColor(if (condition) colorTrue else colorFalse)
}

fun View.categoryHeaderPickerItem(category: Categories.Model, listOfCategories: List<Categories.Model>, checkedItemsID: MutableList<Pair<Int, Int>>) {
  beVisible()
  category_picker_header_text.text = category.name
  category_header_container.removeAllViews()


  category_picker_header_text.setTypeface(category_picker_header_text.typeface, Typeface.BOLD)
  // The header turns red when its ID appears on either side of any checked pair, that is, when the
  // main category or any of its subcategories is checked; the same test repeats on each
  // changeCategory.
  category_picker_header_text.changeColor(R.color.new_color_red, R.color.new_color_grey, (checkedItemsID.map { listOf(it.first, it.second)}.flatten()).distinct().contains(category.categoryID))
  whenAttached { bind ->
    bind(changeCategory) {
      category_picker_header_text.changeColor(R.color.new_color_red, R.color.new_color_grey, ((checkedItemsID.map { listOf(it.first, it.second)}.flatten()).distinct().contains(category.categoryID)))
    }
  }


  // The "all" row is built first, then one row per subcategory, so the "all" row's additions to
  // the list are seen by the subcategory rows.
  category_header_container.inflateAndAddView(R.layout.filter_category_picker_item) {
    fillCategoryAllItem(this@inflateAndAddView, checkedItemsID, string(R.string.category_picker_all_categories), category, listOfCategories)
  }

  listOfCategories.forEach {
    category_header_container.inflateAndAddView(R.layout.filter_category_picker_item) {
      fillCategoryItem(this@inflateAndAddView, checkedItemsID, category = it)
    }
  }


  // The tag keeps the last seen visibility, so the global layout listener, which fires on every
  // layout pass, reacts only when visibility has really changed.
  category_header_container.tag = category_header_container.visibility
  category_header_container.viewTreeObserver.addOnGlobalLayoutListener { scrollToHeaderIfChanged(this) }


  // Groups with any checked entry start expanded; the others start collapsed.
  category_header_container.beGone()
  if ((checkedItemsID.map { listOf(it.first, it.second)}.flatten()).distinct().contains(category.categoryID)) {
    category_header_container.beVisible()
  }

  setOnClickListener {
    // The rotation is chosen from the state before the toggle: -180 when the container is about to
    // open, 0 when it is about to close.
    category_picker_header_image.rotate(if (category_header_container.isGone()) -180f else 0f)
    category_header_container.beVisibleIf(category_header_container.isGone())

    changeCategory.onNext(Unit)
  }
}

// Scrolls to the header once its container has changed visibility and is shown
private fun scrollToHeaderIfChanged(view: View) {

  // The tag is updated before scrolling, so later layout passes with the same visibility do
  // nothing.
  if (view.category_header_container.tag as Int != view.category_header_container.visibility) {
    view.category_header_container.tag = view.category_header_container.visibility

    if (view.category_header_container.isVisible()) {
      view.activity.findViewById<ScrollView>(R.id.category_picker_scrollview).smoothScrollTo(0, view.category_header.top)
    }
  }
}

/**
 * Builds the "all" row for one main category; listOfCategories holds that category's
 * subcategories.
 */
private fun fillCategoryAllItem(view: View, checkedItemsID: MutableList<Pair<Int, Int>>, title: String? = null, category: Categories.Model, listOfCategories: List<Categories.Model>) {
  if (title == null) {
    view.category_picker_item_text.text = category.name
  } else {
    view.category_picker_item_text.text = title
  }
  // A stored main-category pair checks this row, and all subcategory pairs are then added, so
  // their rows, built afterwards, start checked too.
  view.category_picker_item_checkbox.isChecked = checkedItemsID.contains(Pair(category.parentID, category.categoryID))

  if (view.category_picker_item_checkbox.isChecked) {
    checkedItemsID.addAll(listOfCategories.map { Pair(it.parentID, it.categoryID) })
  }

  view.whenAttached { bind ->
    bind(changeCategory) {
      // The "all" row is checked only when every subcategory is checked, or, without subcategories,
      // when the main category is. The main category pair is added or removed to match, so
      // confirm sees the whole group as one category.
      view.category_picker_item_checkbox.isChecked = checkedItemsID.containsAll(listOfCategories.map { Pair(it.parentID, it.categoryID) }.ifEmpty { listOf(Pair(category.parentID, category.categoryID)) })

      if (view.category_picker_item_checkbox.isChecked) {
        if (!checkedItemsID.contains(Pair(category.parentID, category.categoryID))) {
          checkedItemsID.add(Pair(category.parentID, category.categoryID))
        }
      } else {
        checkedItemsID.remove(Pair(category.parentID, category.categoryID))
      }
    }
  }

  // Unchecking drops the main pair and every subcategory pair. Checking first removes the
  // subcategory pairs so that re-adding keeps each pair once; with (5,12) already checked, a tap
  // gives (0,5),(5,12),(5,13) and no second (5,12).
  view.setOnClickListener {
    if (view.category_picker_item_checkbox.isChecked) {
      checkedItemsID.remove(Pair(category.parentID, category.categoryID))
      checkedItemsID.removeAll(listOfCategories.map { Pair(it.parentID, it.categoryID) })
    } else {
      checkedItemsID.removeAll(listOfCategories.map { Pair(it.parentID, it.categoryID) })
      checkedItemsID.add(Pair(category.parentID, category.categoryID))
      checkedItemsID.addAll(listOfCategories.map { Pair(it.parentID, it.categoryID) })
    }

    view.category_picker_item_checkbox.isChecked = !view.category_picker_item_checkbox.isChecked

    // The signal lets the subcategory rows mirror the change and the header update its colour.
    changeCategory.onNext(Unit)
  }
}

/**
 * Builds one subcategory row; it shows as checked when its categoryID is the second part of any
 * checked pair.
 */
private fun fillCategoryItem(view: View, checkedItemsID: MutableList<Pair<Int, Int>>, title: String? = null, category: Categories.Model) {

  if (title == null) {
    view.category_picker_item_text.text = category.name
  } else {
    view.category_picker_item_text.text = title
  }
  view.category_picker_item_checkbox.isChecked = checkedItemsID.map { it.second }.contains(category.categoryID)


  view.whenAttached { bind ->
    bind(changeCategory) {
      view.category_picker_item_checkbox.isChecked = checkedItemsID.map { it.second }.contains(category.categoryID)
    }
  }

  // Example: with (0,5),(5,12),(5,13) checked, tapping 12 removes (5,12); the signal then unchecks
  // the "all" row, which removes (0,5), so confirm sends only (5,13).
  view.setOnClickListener {
    if (view.category_picker_item_checkbox.isChecked) {
      checkedItemsID.remove(Pair(category.parentID, category.categoryID))
    } else {
      checkedItemsID.add(Pair(category.parentID, category.categoryID))
    }

    view.category_picker_item_checkbox.isChecked = !view.category_picker_item_checkbox.isChecked

    changeCategory.onNext(Unit)
  }
}
