/*
 * Binds one reporter row: the title becomes the reporter name and the subtitle gets a default
 * location text. If the reporter's searches yield a non-empty location, the matching parameter
 * values are loaded from the database and their names replace the subtitle. Because that update is
 * asynchronous, the returned row first shows the default text.
 */
package application.ui.reporters

import android.view.View
import android.widget.TextView
import application.io
import common.extensions.getLocationFromJson
import common.extensions.string
import database.ParameterValues
import model.advertisements.Reporter
import sk.azet.nehnutelnosti.R

object ReportersAllParameter : (View, Reporter) -> View {

    override operator fun invoke(rowView: View, reporter: Reporter): View {

        rowView.findViewById<TextView>(R.id.reporter_all_title).text = reporter.name
        rowView.findViewById<TextView>(R.id.reporter_all_subtitle).text = rowView.string(
                R.string.reporters_location)
        // take(1) handles only the first database result, and an empty result leaves the default
        // subtitle in place.
        reporter.searches.getLocationFromJson()?.takeIf { it.isNotEmpty() }?.let { search ->
            ParameterValues.selectValueWithID(rowView.io.db, search).take(1).subscribe { values ->
                // Shows the location names, each value id only once
                values.takeIf { it.isNotEmpty() }?.distinctBy { it.valID }?.let {
                    // Names are joined with a bullet separator through ReportersAllValueName, so
                    // values named A and B give "A • B".
                    rowView.findViewById<TextView>(R.id.reporter_all_subtitle).text = if (it.isEmpty()) {
                        rowView.string(
                                R.string.reporters_location)
                    } else it.joinToString(" \u2022 ", transform = ReportersAllValueName)
                }
            }
        }
        return rowView
    }

}
