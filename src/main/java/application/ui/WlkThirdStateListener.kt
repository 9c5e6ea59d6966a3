/*
 * Builds the location question for a Location state as a row of word views in a flexbox; other
 * states are ignored.
 */
package application.ui

import android.view.View
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import common.extensions.activity
import common.extensions.inflateAndAddView
import common.extensions.logScreen
import common.extensions.string
import java.util.StringTokenizer
import model.WlkState
import sk.azet.nehnutelnosti.R

class WlkThirdStateListener(private val view: View) : (WlkState) -> Unit {
    override fun invoke(it:WlkState) {
       when(it){
           is WlkState.Location -> {
               view.activity.logScreen("onboarding obrazovka výber lokality")
               // Clearing first keeps a repeated Location state from appending a second copy of
               // the words.
               view.findViewById<FlexboxLayout>(R.id.wlk_location_flexbox).removeAllViews()
               // The tokenizer's default whitespace delimiters split the question into words, each
               // added lowercased as a plain text view.
               var text = StringTokenizer(view.string(R.string.wlk_location_question))
               while (text.hasMoreTokens()) {
                   view.findViewById<FlexboxLayout>(R.id.wlk_location_flexbox).inflateAndAddView(R.layout.wlk_text) {
                       findViewById<TextView>(R.id.wlk_text).text = text.nextToken().toLowerCase()
                   }
               }

               // With "/" as the delimiter, empty tokens are skipped. For example, type "Flat" and
               // subcategory "Garden" give "/Flat /Garden/?", which yields the bold tokens "flat
               // ", "garden" and "?".
               text = StringTokenizer("/${
                   it.typee.second
               } /${
                   it.subCategory.second
               }/?", "/")
               while (text.hasMoreTokens()) {
                   view.findViewById<FlexboxLayout>(R.id.wlk_location_flexbox).inflateAndAddView(R.layout.wlk_text_bold) {
                       findViewById<TextView>(R.id.wlk_text_bold).text = text.nextToken().toLowerCase()
                   }
               }
           }
           else -> Unit
       }
    }
}
