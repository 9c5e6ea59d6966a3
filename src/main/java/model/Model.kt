/*
 * Maps zoom levels to one-letter location types and back, renders photo URLs as text, and steps
 * wizard states backward one stage.
 */
package model

/**
 * Shared bounds go to the earlier branch: 7f gives c, 9f gives r, 14f gives d; below 1f gives t.
 */
fun Float.getTypeOfLocationFromZoom() = when (this) {
    in 1f..7f -> "c"
    in 7f..9f -> "r"
    in 9f..14f -> "d"
    else -> "t"
}

fun String.getTypeOfZoomFromString(): Float = when (this) {
    "c" -> 6.6f
    "r" -> 9f
    "d" -> 14f
    "t" -> 15f
    else -> 6.6f
}

val Photo.stringUrl: String
    get() = url.toString()

/**
 * Keeps earlier choices when stepping back; Welcome and Skip stay unchanged.
 */
fun WlkState.decrement(): WlkState {
    return when (this) {
        is WlkState.Welcome -> this
        is WlkState.TypeAndCategory -> WlkState.Welcome
        is WlkState.TypeAndSubCategory -> WlkState.TypeAndCategory(typee)
        is WlkState.Location -> WlkState.TypeAndSubCategory(typee, category)
        is WlkState.Finish -> WlkState.Location(typee, category, subCategory)
        is WlkState.Skip -> this
    }
}
