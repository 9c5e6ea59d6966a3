/*
 * Offers View entry points that hook walkthrough setup objects in through whenAttached. It also
 * builds a sentence in a FlexboxLayout in which one word is a tappable type picker. The picker's
 * menu is filled from the first emission of ParameterValues rows for parameter ID 7000. It reports
 * the chosen type through the action callback, first with an initial choice and then on each menu
 * pick, and keeps its label in step.
 */
package application.ui

import android.annotation.SuppressLint
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import application.io
import com.google.android.flexbox.FlexboxLayout
import common.extensions.getProperTypeName
import common.extensions.inflateAndAddView
import common.extensions.string
import common.rx.whenAttached
import database.ParameterValues
import java.util.StringTokenizer
import sk.azet.nehnutelnosti.R

val WALKTHROUGH_LOCATION_ID = 10001

fun View.walkthrough() =
    whenAttached(WalkthroughSetup)

fun View.wlkFirst() =
    whenAttached(WlkFirstSetup)

fun View.wlkSecond() =
    whenAttached(WlkSecondBinder)

@SuppressLint("RestrictedApi")
internal fun FlexboxLayout.initFlexbox(
    type: Pair<Int, String>?,
    initName: String,
    action: (Pair<Int, String>) -> Unit) {

    // Clears existing children, so calling this again rebuilds the sentence instead of appending a
    // second copy.
    removeAllViews()

    val typeQuestion = string(R.string.wlk_type_question)
    // Each whitespace-separated word of the question gets its own TextView, which lets the flexbox
    // wrap between words.
    val questionWords = StringTokenizer(typeQuestion)
    while (questionWords.hasMoreTokens()) {
        inflateAndAddView(R.layout.wlk_text) {
            findViewById<TextView>(R.id.wlk_text).text =
                questionWords.nextToken()
        }
    }

    inflateAndAddView(R.layout.wlk_text_popup) {
        findViewById<TextView>(R.id.wlk_text).text =
            "${type?.second ?: initName} ".toLowerCase()

        val menu = PopupMenu(context, this)
        ParameterValues.selectWithParameterID(io.db, 7000).take(1).subscribe {
            // The choice falls back from the passed type, to the first row, to 1 paired with the
            // wlk_type string. For example, a null type and an empty result give 1 to that string.
            val selected = type ?: it.firstOrNull()?.let { it.valID to it.valID.getProperTypeName(context, it.name) } ?: (1 to string(R.string.wlk_type))
            // The group ID stores valID and the item ID stores the list index, which the click
            // listener uses to read it[item.itemId].
            it.forEachIndexed { i, model ->
                menu.menu.add(model.valID, i, i, model.valID.getProperTypeName(context, model.name))
            }
            // Reports the initial selection once, before any user pick.
            action(selected)
            findViewById<TextView>(R.id.wlk_text).paintFlags = findViewById<TextView>(R.id.wlk_text).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            findViewById<TextView>(R.id.wlk_text).text = "${type?.second ?: selected.second} ".toLowerCase()
            menu.setOnMenuItemClickListener { item ->
                val text = item.groupId.getProperTypeName(context, it[item.itemId].name)
                findViewById<TextView>(R.id.wlk_text).text = text + " "
                action(item.groupId to text)
                true
            }
        }
        // Until the query emits, the menu has no items, so tapping shows nothing.
        setOnClickListener { menu.show() }
    }

    inflateAndAddView(R.layout.wlk_text) {
        findViewById<TextView>(R.id.wlk_text).text =
            string(R.string.wlk_type_question_mark)
    }
}

fun View.wlkThird() =
    whenAttached(WlkThirdSetup)
