package model

/**
 * Call form of Photo.stringUrl used by the detail screen.
 */
fun Photo.getStringUrl(): String = stringUrl
