/*
 * Holds a photo's URI, its ordering position, and a preview flag.
 */
package model

import java.net.URI

data class Photo(val url: URI, val order: Int, val isPreview: Boolean)
