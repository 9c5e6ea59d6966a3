/*
 * Builds the screen that picks one value for a filter key taken from the intent.
 * startTypePickActivity opens it with the key param3. Once the view is attached, typePicker reads
 * the current filter and the values for parameter id 7000 once each, then shows an All row
 * followed by one row per value. Tapping a row merges the choice into the filter, sends it,
 * scrolls discover to the top and closes the activity.
 */
package ui.filter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.AppEvent
import application.ui.discover.discoverScrollToTop
import application.io
import application.send
import application.state
import common.extensions.activity
import common.extensions.beVisibleIf
import common.extensions.finishActivityIfNull
import common.extensions.intentString
import common.extensions.logAnalytics
import common.extensions.imageDimensions
import common.extensions.putMapEntry
import common.extensions.string
import common.extensions.textColor
import common.rx.whenAttached
import common.support.ListItem
import common.support.RecyclerListView
import common.support.showAs
import database.ParameterValues
import model.FilterItem
import sk.azet.nehnutelnosti.R

internal val type_input = "ak.azet.nehnutelnosti.type_filter_input"

/**
 * Each map entry becomes an intent extra, so the picker learns which filter key to write.
 */
internal fun View.startTypePickActivity() {
    val map = mapOf(type_input to "param3")
    val intent = Intent(context, TypePickerActivity::class.java)
    for (entry in map) {
        intent.putMapEntry(entry)
    }
    context.startActivity(intent)
}

internal fun View.typePicker() {
    whenAttached { bind ->
        findViewById<Toolbar>(R.id.toolbar).title = string(R.string.advert_type_chooser_title)

        // Closes the picker when no filter key was passed in the intent
        val input = activity.intentString(type_input).finishActivityIfNull(activity, "")!!
        // take(1) reads only the current filter, so later filter changes do not rebuild the list.
        state.filter.take(1).subscribe { filter ->
            val select = (filter["param3"] as FilterItem.Select?)

            // The checked state is read from the param3 entry, and a missing entry or a null value
            // checks the All row.
            bind(ParameterValues.selectWithParameterID(io.db, 7000).take(1)) { model ->
                val list = listOf(
                        typePickerItem(
                                input,
                                TypeFilterType.All,
                                select?.value == null)) +
                        model.map {
                            // A value row is checked only when its valID equals the selected
                            // value.
                            typePickerItem(
                                    input,
                                    TypeFilterType.TypeItem(it),
                                    select?.value?.let { value -> value == it.valID } ?: false) }
                findViewById<RecyclerListView>(R.id.type_picker_recycler).show(list)
            }
        }
    }
}

/**
 * A checked row shows the checkbox and a red title, while an unchecked row hides it and uses grey.
 */
internal fun typePickerItem(input: String, type: TypeFilterType, checked: Boolean): ListItem {
    return showAs(R.layout.filter_type_picker_item) {
        findViewById<TextView>(R.id.type_picker_item_title).text = when (type) {
            is TypeFilterType.All -> string(R.string.filter_all)
            is TypeFilterType.TypeItem -> type.type.name
        }

        val checkbox = findViewById<ImageView>(R.id.type_picker_item_checkbox)
        checkbox.beVisibleIf(checked)
        findViewById<TextView>(R.id.type_picker_item_title).textColor(if (checked) R.color.new_color_red else R.color.new_color_grey)

        setOnClickListener {
            // Reads the latest filter once so the new entry is merged into it instead of replacing
            // the whole filter.
            state.filter.take(1).subscribe {
                val model: ParameterValues.Model? = when (type) {
                    is TypeFilterType.All -> null
                    is TypeFilterType.TypeItem -> type.type
                }
                activity.logAnalytics("domov", "hp_filter", model?.name ?: "všetky")
                // Choosing All stores a Select with a null value, and the right-hand map wins on
                // key clashes. For example, {param3: Select(x)} + {param3: Select(null)} clears
                // param3.
                val newMapEntry: Map<String, FilterItem> = mapOf(input to FilterItem.Select(input, model?.valID))
                send(AppEvent.UpdateFilter(it + newMapEntry, activity.imageDimensions))
                discoverScrollToTop.onNext(Unit)
                activity.finish()
            } ?: activity.finish()
        }
    }
}
