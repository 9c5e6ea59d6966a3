package model.advertisements

/**
 * Wrapping the id keeps advert ids from mixing with plain strings.
 */
data class AdvertisementId(val value: String)
