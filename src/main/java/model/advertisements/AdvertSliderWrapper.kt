/*
 * Pairs a map identifier with its list of adverts as one value.
 */
package model.advertisements

data class AdvertSliderWrapper(val mapID: MapID,
                               val advert : List<Advert>)
