/*
 * Three advert kinds, whose lowercase constant names are what name and valueOf use.
 */
package model.advertisements

enum class AdvertType {
    advertisement, priceLabel, unknown
}
