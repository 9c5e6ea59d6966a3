package model

/**
 * Size of the thumbnails to ask the server for, in pixels.
 */
data class ImageDimensions(val width: Int, val height: Int)
