/*
 * Turns each received Location into a LoadLocationFromGPS event carrying its latitude and
 * longitude, sent from the view.
 */
package application.ui

import android.location.Location
import android.view.View
import app.AppEvent
import application.send
import model.GPSLocation

class WlkThirdGpsLoader(private val view: View) :(Location)->Unit{
    override fun invoke(location: Location) {
        view.send(AppEvent.LoadLocationFromGPS(GPSLocation(location.latitude,location.longitude,10f)))
    }
}
