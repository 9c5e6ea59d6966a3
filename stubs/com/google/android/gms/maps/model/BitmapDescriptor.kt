// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which needs Google Play services.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** A marker icon: a bitmap, or a drawable resource resolved when the map draws it. */
class BitmapDescriptor internal constructor(private val bitmap: Bitmap?, private val resourceId: Int) {
    internal fun drawable(context: Context): Drawable? =
        if (bitmap != null) BitmapDrawable(context.resources, bitmap) else ContextCompat.getDrawable(context, resourceId)
}
