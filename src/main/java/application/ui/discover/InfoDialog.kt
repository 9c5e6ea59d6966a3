/*
 * A closed set of info states; only Slider carries data, the adverts for a slider.
 */
package application.ui.discover

import model.advertisements.AdvertsForSlider

sealed class InfoDialog {
    object NoAdvertsLocation : InfoDialog()
    object NoAdverts : InfoDialog()
    class Slider(val adverts: AdvertsForSlider) : InfoDialog()
    object Invisible : InfoDialog()
    object Zoom : InfoDialog()
}
