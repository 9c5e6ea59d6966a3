package common.extensions

import android.app.Activity

import model.ImageDimensions

/**
 * Call forms of Activity.imageDimensions used across the screens.
 */
fun Activity.getImageDimensions(): ImageDimensions = imageDimensions

@JvmName("imageDimensionsOf")
fun getImageDimensions(activity: Activity): ImageDimensions = activity.imageDimensions
